/*
 * Holds private recipient, subject and body fields with no accessors; body starts as an empty
 * string and the other two as null.
 */
package melnevex.lib.v3.reader.widget.element;

public class EmailTemplate
{
	private static final String RECIPIENT_KEY = "Recipient";
	private static final String SUBJECT_KEY = "Subject";
	private static final String BODY_KEY = "Body";
	
	private String recipient;
	private String subject;
	private String body = "";
	
}
