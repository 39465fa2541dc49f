/*
 * Serializable holder for the JSON magazines array; unlike the ListContainer wrappers, this field
 * starts null and stays null until Jackson or setList assigns it.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class ListMagazine implements Serializable {

    private static final long serialVersionUID = -230119143318852023L;


	

	@JsonProperty("magazines")
	private List<? extends MagazineInfo> list;

    /**
     * @param list
     *            the list to set
     */
    public void setList(List<? extends MagazineInfo> list) {
        this.list = list;
    }

    /**
     * @return the list
     */
    public List<? extends MagazineInfo> getList() {
        return list;
    }
}
