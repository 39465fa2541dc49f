package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;

import org.springframework.http.HttpMethod;

public class LibraryManageJsonRequest extends AuthorRestApi<Boolean> {

    private h_2 _action;
    private AuthSession _author;
    private String _issueCode;

    public LibraryManageJsonRequest(String url, h_2 action, AuthSession auth, String issueCode) {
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
     * For h_2.DELETE or h_2.PUT, returns true once getAuthorRest().b returns without throwing. Any
     * other action returns false without calling it.
     */
    @Override
    public Boolean loadDataFromNetwork() throws Exception {

        if (this._action == h_2.DELETE) {
            getAuthorRest().delete(getUrl());
        } else if (_action == h_2.PUT) {
            // The cast selects the two-argument overload, passing a null second argument.
            getAuthorRest().put(getUrl(), (Object) null);
        } else {
            return false;
        }
        return true;
    }

}
