package com.aldavio.shutdown.service;

import com.brirador.utils.Log;

public class StartegyServerShutDownProcess extends AbstractShutdownProcess {
    
    @Override
    public String shutdown() throws Exception {
        Log.notice(this.getClass().getName(), "shutdown", "Recieved Signal to shutdown Startegy Server");
        
        if(isClientAllowed()){
            // The exit waits one second on its own thread so the caller receives the null reply
            // first. System.exit(0) ends the whole JVM.
            new Thread(){
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (InterruptedException ie) {}
                    System.exit(0);
                }
            }.start();
        }else{
            String error= "Client is not Authorized to Intiate Shutdown Process";
            Log.notice(this.getClass().getName(), "shutdown", error);
            return error;//Shutdown Client not listed in allowed Client List.
        }
        
        /**We return null value unless there are error to display to customer**/
        return null;
    }

    
}
