/*
 * Requests one item's detail by appending its code directly to the base URL, with no separator
 * added, and reads the response as a MagazineDetailCore.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.EtagSpiceRequest;

public class MagazineDetailJsonRequest extends EtagSpiceRequest<MagazineDetailCore> {

	private String _code;
	public MagazineDetailJsonRequest(String url, String code) {
		super(url, MagazineDetailCore.class);
		this._code=code;
		
	}

	@Override
	public MagazineDetailCore loadDataFromNetwork() throws Exception {
		return getCustomHeaderRest().getForObject(
				getUrl() + _code,MagazineDetailCore.class);
	}

}
