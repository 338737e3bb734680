/*
 * Abstract request exchange that serializes its two timeouts after the parent state and hands out
 * a one-shot Callable wrapping the subclass's requesting(). The Callable marks the exchange
 * started and runs requesting(). If requesting() throws, it logs the exception and returns null.
 * In either case it then removes the exchange from its originator by uid before returning.
 */
package jbridge.exchange.request;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.concurrent.Callable;

import jbridge.Bridge;
import jbridge.exchange.Exchange;

import logging.Logger;

@SuppressWarnings("serial")
public abstract class Request<T> extends Exchange{
    
    /**
     * Defaults to 180000 ms when a constructor without timeouts is used.
     */
    private long request_timeout_millis = 180000;
    
    public long getRequest_timeout_millis() {
        return request_timeout_millis;
    }
    
    @Override
    public void writeExternal(final ObjectOutput objectOutput) throws IOException {
        super.writeExternal(objectOutput);
        
        // Written after the parent fields in the same order readExternal reads them back, so
        // changing one order without the other misreads the stream.
        objectOutput.writeLong(request_timeout_millis);
        objectOutput.writeLong(service_timeout_millis);
    }
    
    @Override
    public void readExternal(final ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.readExternal(objectInput);
        
        request_timeout_millis = objectInput.readLong();
        service_timeout_millis = objectInput.readLong();
        
    }

    protected Request(final Bridge originator) throws Exception{
        super(originator);
    }
    
    protected Request(final Bridge originator, final long service_timeout_millis, final long request_timeout_millis)throws Exception{
        super(originator);
        
        this.request_timeout_millis = request_timeout_millis;
        this.service_timeout_millis = service_timeout_millis;
    }

    /**
     * Public no-arg constructor for deserialization; readExternal then restores the fields.
     */
    public Request(){
        super();
    }
    
    public Callable<T> generate_request(){
        
        // Check-and-set happens under the object's lock so two concurrent callers cannot both
        // pass; any later call throws IllegalStateException.
        synchronized(this){
            if(generated.get()){
                throw new IllegalStateException("Service can only be generated once");
            }else{
                
                generated.set(true);
            }
        }
        
        Logger.add_log("generating request: "+getClass().getName()+" "+uid);
        
        return ()->{
            started();
            
            Logger.add_log("requesting: "+getClass().getName()+" "+uid);
            
            T ret = null;
            
            try{
                
                ret = requesting();
            }catch(Exception e){
                
                Logger.add_log("Exception requesting: "+uid,e);
            }
            
            // Reached whether requesting succeeded or threw, so the originator drops the exchange
            // in both cases.
            originator.remove_exchange(uid);
            
            Logger.add_log("request fulfilled: "+getClass().getName()+" "+uid);
            
            return ret;
        };
    }
    
    protected abstract T requesting()throws Exception;
}
