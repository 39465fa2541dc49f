/*
 * The three outcomes a Result can report.
 */
package melnevex.lib.v3.request;

public enum ResultStatus
{
	Succeed,
	Failed,
	Cancelled
}
