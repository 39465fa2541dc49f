package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of a list reply of the audio catalog; nothing here reads its fields yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemInfo {
}
