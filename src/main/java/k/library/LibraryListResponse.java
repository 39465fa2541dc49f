/*
 * Typed response envelope whose payload is a LibraryList of items.
 */
package k.library;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class LibraryListResponse extends ApiResponse<LibraryList> {

}
