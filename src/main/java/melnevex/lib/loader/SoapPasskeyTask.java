/*
 * Requests a passkey from a SOAP web service and hands the raw response text to a Parser. onStart
 * runs the request on a new thread. sendRequest builds the envelope and posts it through
 * buildRequest. It then posts either the parsed data as a success or a single failure result.
 */
package melnevex.lib.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import melnevex.lib.AppUtils2;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SoapPasskeyTask<E> extends RequestTask<E> {

	String baseUrl = "http://ws1-carrierbill.ais.co.th/";
	String operation = "generatePasskey";
	String passkey = "";
	String endpointUrl = "http://ws1-carrierbill.ais.co.th/directcharging/gssoweb";
	/**
	 * The response text goes through the parser's String overload, not its SoapObject one.
	 */
	Parser<E> parser;

	public SoapPasskeyTask(melnevex.lib.loader.Parser<E> parser) {
		this.parser = parser;
	}

	@Override
	protected void onStart() {

		// Runs on a new thread because execute blocks until the response arrives.
		new Thread() {
			@Override
			public void run() {
				sendRequest();
			}
		}.start();

	}

	@Override
	protected void onStop() {

	}

	private void sendRequest() {

		DefaultHttpClient httpClient = new DefaultHttpClient();
		final Date date = new Date(System.currentTimeMillis());
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// Example: 14 timestamp digits followed by "0000" give an 18-digit transaction id.
		final String transactionID = sdf.format(date) + "0000";
		String soupMessage = "";

		soupMessage += "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"http://ws.sso.gsso/\">";
		soupMessage += "<soapenv:Header/>";
		soupMessage += "<soapenv:Body>";
		soupMessage += "<ws:generatePasskey>";
		// msisdn, orderName and orderRef are sent empty.
		soupMessage += "<msisdn></msisdn>";
		soupMessage += "<transactionID>" + transactionID + "</transactionID>";
		soupMessage += "<service>DirectCharging</service>";
		soupMessage += "<orderName></orderName>";
		soupMessage += "<orderRef></orderRef>";
		soupMessage += "</ws:generatePasskey>";
		soupMessage += "</soapenv:Body>";
		soupMessage += "</soapenv:Envelope>";

		soupMessage.getBytes();

		HttpPost httpPost = buildRequest(soupMessage);

		HttpResponse response = null;
		try {
			response = httpClient.execute(httpPost);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Success needs a response, status 200 and a non-null parse result; anything else falls
		// through to the failure result.
		if (response != null && response.getStatusLine().getStatusCode() == StatusResult.HTTP_OK) {
			HttpEntity httpEntity = response.getEntity();
			try {
				InputStream in = httpEntity.getContent();
				byte[] result = AppUtils2.readAllBytes(in);
				in.close();
				final String soapText = new String(result, "UTF-8");

				E data = this.parser.parse(soapText);

				if (data != null) {
					postResult(new Result<E>(data, "Success.", true));

					return;
				}

			} catch (IOException ex) {

			}

		}

		// The same message is posted for every failure, including a parser that returns null.
		postResult(new Result<E>(null, "Please check you network.", false));
	}

	private HttpPost buildRequest(final String soupMessage) {

		HttpPost httpPost = new HttpPost(endpointUrl);
		// An empty SOAPAction header is still sent, since SOAP 1.1 over HTTP expects the header to
		// be present.
		httpPost.setHeader("SOAPAction", "");

		try {
			StringEntity entity = new StringEntity(soupMessage, "UTF-8");
			entity.setContentEncoding("UTF-8");
			entity.setContentType("text/xml; charset=utf-8");
			httpPost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return httpPost;
	}
}
