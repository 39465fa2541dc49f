/*
 * Extracts a pass key either from a SOAP response object, by its passKey property, or from raw
 * text between the first <passKey> and </passKey> tags.
 */
package melnevex.lib.loader;

public class PassKeyParser extends Parser
{
	@Override
	protected Object parseCore(String raw)
	{
		return extractPassKeyText(raw);
	}

	@Override
	protected Object parseCore(org.ksoap2.serialization.SoapObject element)
	{
		return extractPassKey(element);
	}

	protected String extractPassKey(org.ksoap2.serialization.SoapObject element)
	{
		org.ksoap2.serialization.SoapPrimitive value = (org.ksoap2.serialization.SoapPrimitive) element.getProperty("passKey");
		String passKey = value.toString();
		return passKey;
	}

	protected String extractPassKeyText(String s)
	{
		String result = null;
		if (s.contains("<passKey>"))
		{
			String start = "<passKey>";
			int p1 = s.indexOf(start);
			int valueStart = p1 + start.length();
			String end = "</passKey>";
			int p2 = s.indexOf(end);
			// An empty element gives null rather than an empty string; for example,
			// "<passKey></passKey>" has valueStart 9 and p2 9.
			if (valueStart != p2)
			{
				result = s.substring(valueStart, p2);
			}
		}
		return result;
	}

}
