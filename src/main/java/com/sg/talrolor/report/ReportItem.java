/*
 * Abstract single check against a target string. A subclass supplies the success test and the
 * body, and buildAndLock runs both once, then locks the item so that later builds and target
 * changes do nothing. Failures and timeouts are recorded through markFailure and markTimedOut,
 * either by this class or by a caller waiting on the build. serialize and deserialize throw unless
 * a subclass overrides them.
 */
package com.sg.talrolor.report;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ReportItem implements Serializable {
    protected static final Log LOG = LogFactory.getLog(ReportItem.class);

    /**
     * Used by DGReport as the key for removing repeated items, and frozen once the item is locked.
     */
    private String target;
    private boolean success;
    private boolean timedOut;
    private Serializable body;

    /**
     * Transient, so a deserialized item is unlocked and would build again.
     */
    private transient boolean locked;

    public ReportItem(String target){
        this.target = target;
        this.success = false;
        this.timedOut = false;
        body = "";
        locked = false;
    }

    protected abstract boolean isSuccess();
    protected abstract Serializable buildBody();

    public byte[] serialize(){
        throw new UnsupportedOperationException("No serialization implemented for class "+getClass());
    }

    public ReportItem deserialize(byte[] data) throws Exception{
        throw new UnsupportedOperationException("No deserialization implemented for class "+getClass());
    }

    /**
     * An exception from isSuccess is logged and leaves success false, but the body is still built.
     * Locking happens before buildBody, so an exception there still leaves the item locked, and it
     * then reaches the caller.
     */
    public final void buildAndLock(){
        if(locked) return;

        long t = System.currentTimeMillis();
        try {
            success = isSuccess();
        } catch (Exception e) {
            markFailure(e);
        }

        locked = true;

        body = buildBody();

        LOG.info("Finished item " + getClass().getSimpleName() + " -> " + getTarget() + " in " + (System.currentTimeMillis() - t) + "ms.");
    }

    /**
     * Only logs and clears success; it neither locks the item nor changes the body.
     */
    public final void markFailure(Exception e){
        LOG.error("Unable to build item " + getClass().getSimpleName() + " -> " + getTarget(), e);
        success = false;
    }

    /**
     * Sets only the timeout flag; success keeps whatever value the build reached.
     */
    public final void markTimedOut(){
        LOG.error("Item " + getClass().getSimpleName() + " -> " + getTarget() + " completed with timeout.");
        timedOut = true;
    }

    /**
     * Runs the untimed build on the executor and waits at most the given time. On interruption,
     * failure or timeout, success is forced to false, and the submitted task is not cancelled.
     */
    public final ReportItem buildAndLock(ExecutorService executor, int timeout, TimeUnit unit){
        if(locked) return this;

        long t = System.currentTimeMillis();
        String id = getClass().getSimpleName() + " -> " + getTarget();

        //Launch the run function in another thread
        Future future = executor.submit((Runnable) this::buildAndLock);

        try {
            //Wait
            future.get(timeout, unit);
        } catch (InterruptedException | ExecutionException e) {
            LOG.error(id + " execution failed.", e);
            success = false;
            return this;
        } catch (TimeoutException e) {
            LOG.error(id + " reached timeout. Aborting.");
            success = false;
            timedOut = true;
            return this;
        }

        LOG.info("Finished item " + id + " in " + (System.currentTimeMillis() - t) + "ms.");
        return this;
    }

    public String getTarget(){
        return target;
    }

    /**
     * Ignored once locked, so a built item's key in a report cannot shift.
     */
    public void setTarget(String target){
        if(locked) return;
        this.target = target;
    }

    public boolean getSuccess(){
        return success;
    }

    public boolean isTimedOut(){
        return timedOut;
    }

    public Serializable getBody(){
        return body;
    }

    @Override
    public String toString() {
        return "[ " + getClass().getSimpleName() + System.lineSeparator()
                + "\t" + target + " -> " + (success? "OK" : "KO") + (timedOut? " WITH TIMEOUT" : "")
                + System.lineSeparator()
                + "\t" + body.toString() + System.lineSeparator()
                + "]";
    }
}
