/*
 * API response wrapper whose payload is a ListLibraryIssue.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class GetMagazineLibraryCore extends ApiResponse<ListLibraryIssue> {
}
