/*
 * Sends a single authenticated DELETE or PUT to a library URL and reports the outcome as a
 * Boolean. Failures in the REST call propagate as exceptions rather than returning false.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;

import org.springframework.http.HttpMethod;

public class LibraryManageJsonRequest extends AuthorRestApi<Boolean> {

    private HttpMethod _action;
    private AuthSession _author;
    private String _issueCode;

    /**
     * The URL alone selects the target; only action decides which call loadDataFromNetwork makes.
     */
    public LibraryManageJsonRequest(String url, HttpMethod action, AuthSession auth, String issueCode) {
        super(Boolean.class, url, auth);
        this._action = action;
        this._author = auth;
        this._issueCode = issueCode;
    }

    @Override
    public void setRestAPIKey(String restAPIKey) {
        super.setRestAPIKey(restAPIKey);
    }

    /**
     * For HttpMethod.DELETE or HttpMethod.PUT, returns true once the delete or put call returns without throwing. Any
     * other action returns false without calling it.
     */
    @Override
    public Boolean loadDataFromNetwork() throws Exception {

        if (this._action == HttpMethod.DELETE) {
            getAuthorRest().delete(getUrl());
        } else if (_action == HttpMethod.PUT) {
            // Sends PUT with no request body; the cast picks the put overload that takes an Object
            // request.
            getAuthorRest().put(getUrl(), (Object) null);
        } else {
            return false;
        }
        return true;
    }

}
