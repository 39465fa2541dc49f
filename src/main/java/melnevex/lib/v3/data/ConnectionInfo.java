/*
 * Mutable holder for the result of a connection attempt: the connected flag is fixed at
 * construction, while host, secret and token are set afterwards and start as null.
 */
package melnevex.lib.v3.data;

public class ConnectionInfo
{
	public static String PREFIX_CS = "CS";
	public static String PREFIX_CC = "CC";


	private boolean connected;
	private String host;
	private String secret;
	private String token;

	/**
	 * The flag has no setter, so a changed state needs a new instance.
	 */
	public ConnectionInfo(boolean conencted)
	{
		this.connected = conencted;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	public void setSecret(String secret)
	{
		this.secret = secret;
	}

	/**
	 * @return the secret
	 */
	public String getSecret() {
		return secret;
	}

	public void setToken(String token)
	{
		this.token = token;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}

}
