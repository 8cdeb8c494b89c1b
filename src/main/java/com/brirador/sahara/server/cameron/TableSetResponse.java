/*
 * Turns a raw reply into a table: a type 64 reply is decoded from its data, any other type gives
 * null, and subclasses implement only handleTableSet and handleTimeOut.
 */
package com.brirador.sahara.server.cameron;

import com.cameronsystems.fix.socketadapter.advanced.SocketMessage;
import com.cameronsystems.util.text.table.TableSet;

public abstract class TableSetResponse extends Response {

    public final void handleResponse(SocketMessage message) {
        if (message.type_ == 64) {
            handleTableSet(TableSet.decode(new String(message.data_)));
        }
        else {
            // Pass a null TableSet to indicate a problem.
            handleTableSet(null);
        }
    }

    public abstract void handleTableSet(TableSet tableSet);
}
