package org.eclipse.leshan.core.request;

import org.eclipse.leshan.core.node.LwM2mPath;
import org.eclipse.leshan.core.response.ValueResponse;

/**
 * Replacement for the maker's addition to Leshan 0.1.10: a read of a resource that carries a
 * parameter text to the device.
 */
public class ReadParamRequest extends AbstractDownlinkRequest<ValueResponse> {

    private final String param;

    public ReadParamRequest(String target, String param) {
        super(new LwM2mPath(target));
        this.param = param;
    }

    public String getParam() {
        return param;
    }

    @Override
    public void accept(DownlinkRequestVisitor visitor) {
        // DownlinkRequestVisitor has no method for this request; the MQTT sender reads it directly.
    }

    @Override
    public String toString() {
        return String.format("ReadParamRequest [%s, param=%s]", getPath(), param);
    }
}
