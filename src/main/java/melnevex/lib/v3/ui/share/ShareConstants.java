/*
 * Empty class that declares no fields, constants or methods.
 */
package melnevex.lib.v3.ui.share;

public class ShareConstants {

}
