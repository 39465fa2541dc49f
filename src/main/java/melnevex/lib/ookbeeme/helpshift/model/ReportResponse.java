/*
 * Typed API response whose data payload is the ReportResult of a report submission.
 */
package melnevex.lib.ookbeeme.helpshift.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class ReportResponse extends ApiResponse<ReportResult>  {
}
