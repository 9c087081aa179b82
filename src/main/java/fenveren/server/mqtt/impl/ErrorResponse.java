/*
 * Carries an LwM2M response code with a readable error message, falling back to a fixed message
 * for the code when the caller passes empty text.
 */
package fenveren.server.mqtt.impl;

import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.core.response.LwM2mResponse;

public class ErrorResponse extends LwM2mResponse {


    private final String errmsg;


    public ErrorResponse(ResponseCode code,String errText) {
        super(code);
        // Only the empty string selects a default; a null errText is not equal to "" and is stored
        // as null. For example, FORBIDDEN with "" gives "error: forbidden", and any unlisted code
        // gives "error: unknown error".
        if(!"".equals(errText)){
          this.errmsg = errText;
        }
        else{
          switch(code){
            case BADOPTION:
              errmsg = "error: bad option";
              break;
            case FORBIDDEN:
              errmsg = "error: forbidden";
              break;
            case BAD_REQUEST:
              errmsg = "error: bad request";
              break;
            case SERVER_ERROR:
              errmsg = "error: server error";
              break;
            case NOT_IMPLEMENTED:
              errmsg = "error: not implemented";
              break;
            default:
              errmsg = "error: unknown error";
              break;
          }
        }
    }


    public String getErrmsg() {
        return this.errmsg;
    }

    @Override
    public String toString() {
        return String.format("ValueResponse [errmsg=%s, code=%s]", errmsg, code);
    }
}
