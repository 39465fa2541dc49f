/*
 * Fetches the Disney book metadata JSON at a given URL as a MetaDisneybookCore, using the
 * custom-header REST client that EtagSpiceRequest provides.
 */
package melnevex.lib.ookbeeme.service.catalogapi.meta;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class MetaDisneybookJsonRequest extends EtagSpiceRequest<MetaDisneybookCore> {

    public MetaDisneybookJsonRequest(String url) {
        super(url, MetaDisneybookCore.class);
    }

    @Override
    public MetaDisneybookCore loadDataFromNetwork() throws Exception {
        MetaDisneybookCore list;
        // Errors from the GET or from deserialization are not caught here and propagate to the
        // caller.
        list = getCustomHeaderRest().getForObject(getUrl(), MetaDisneybookCore.class);
        return list;
    }
}
