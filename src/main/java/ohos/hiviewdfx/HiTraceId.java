/*
 * Models a trace id with chain, span, parent-span and flag accessors plus a byte-array form; no
 * fields are declared, so the constructors and setters keep nothing.
 */
package ohos.hiviewdfx;

public final class HiTraceId {

    public HiTraceId(){

    }

    public HiTraceId(byte[] bytes){
    }
    public void setChainId(long chainId){

    }
    public long getChainId(){
        return 0;
    }

    public void setParentSpanId(long parentSpanId){

    }
    public long getParentSpanId(){
        return 0;
    }

    public void setSpanId(long spanId){

    }

    public long getSpanId(){
        return 0;
    }

    /**
     * Always false, so code that checks validity first treats every instance as invalid.
     */
    public boolean isValid(){
        return false;
    }

    /**
     * Returns null, so callers that serialize the id must handle a null array.
     */
    public byte[] toBytes(){
        return null;
    }

    public boolean isFlagEnabled(int flag){

        return false;
    }

    public void enableFlag( int flag){

    }

    public void setFlags(int flags){

    }

    public int getFlags(){
        return 0;
    }

}
