/*
 * A class with no fields, methods or state.
 */
package melnevex.lib.v3.reader.widget.element;

public class ReaderPlaceholder
{	
}
