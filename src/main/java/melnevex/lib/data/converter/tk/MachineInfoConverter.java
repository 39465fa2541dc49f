/*
 * Builds a MachineInfo from the whole response object, with no key unwrapped, and returns it;
 * nothing is caught here.
 */
package melnevex.lib.data.converter.tk;

import melnevex.lib.data.tk.MachineInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class MachineInfoConverter extends ParserBase<MachineInfo> {
    @Override
    protected MachineInfo parseCore(JSONObject in) throws JSONException {
        MachineInfo machineInfo = new MachineInfo(in);
        return machineInfo;
    }
}
