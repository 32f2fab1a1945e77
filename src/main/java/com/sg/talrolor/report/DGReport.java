/*
 * Base class for a named health report built from report items. The constructor stores a supplier
 * of items; build pulls the items from it, drops repeated targets, and runs each item. Items run
 * either on the calling thread or through an execution context, and the overall status is then
 * derived from the items' success flags. The report starts as NO_BUILD. Calling reset lets the
 * next build fetch the items again, and toString lists the items only after a build.
 */
package com.sg.talrolor.report;

import com.sg.commons.lang.concurrent.ContextAwareFuture;
import com.sg.commons.lang.concurrent.ExecutionContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class DGReport implements Serializable {
    /**
     * NO_BUILD until the first build; afterwards OK, PARTIAL or KO, depending on how many items
     * failed.
     */
    public enum DG_REPORT_STATUS {
        NO_BUILD, OK, PARTIAL, KO
    }

    private String name;
    private Boolean optional;
    private DG_REPORT_STATUS status;
    /**
     * Keyed by item target, so only one item per target is kept and reported.
     */
    private Map<String, ReportItem> items;

    /**
     * Transient, so after deserialization built is false and the supplier is null; build would
     * then fail unless the supplier is set again.
     */
    private transient boolean built;
    private transient Supplier<Collection<ReportItem>> itemSupplier;

    public DGReport(String name, Supplier<Collection<ReportItem>> itemSupplier){
        this(name, itemSupplier, false);
    }

    public DGReport(String name, Supplier<Collection<ReportItem>> itemSupplier, Boolean optional){
        this.name = name;
        this.itemSupplier = itemSupplier;
        this.optional = optional;
        this.status=DG_REPORT_STATUS.NO_BUILD;
        reset();
    }

    /**
     * Returns at once if already built, so a second call neither re-runs items nor refreshes the
     * status.
     */
    public DGReport build(ExecutionContext context) throws Exception{
        if(built)
            return this;

        //Filter out duplicates based on ReportItem target
        Stream<ReportItem> toBuild = itemSupplier.get().stream()
                .filter(item -> items.putIfAbsent(item.getTarget(), item) == null);

        // Without a context, items build one after another on the caller's thread, and any
        // exception thrown by an item leaves this method.
        if(context==null)
            toBuild.forEach(ReportItem::buildAndLock);
        else {
            // Deduplication above keeps toMap from hitting a repeated key.
            Map<String, ContextAwareFuture> promises = toBuild.collect(Collectors.toMap(
                    item -> item.getTarget(),
                    item -> context.execute(item::buildAndLock)
            ));

            for (String target : promises.keySet()) {
                ContextAwareFuture promise = promises.get(target);
                ReportItem item = items.get(target);
                try {
                    // Blocks on each item in turn; a failure or timeout is recorded on the item
                    // itself and does not stop the remaining waits.
                    promise.get();
                } catch (ExecutionException e) {
                    item.markFailure(e);
                } catch (TimeoutException e) {
                    item.markTimedOut();
                }
            }
        }

        built = true;
        updateStatus();
        return this;
    }

    /**
     * Also runs from the constructor; status is left as it was until the next build.
     */
    public void reset(){
        items = new HashMap<>();
        built = false;
    }

    /**
     * Counts failing items: with 3 items and 1 failing the result is PARTIAL, with all 3 failing
     * KO, and with none failing OK. An empty report has no failures, so it is OK.
     */
    private void updateStatus(){
        Set<ReportItem> ko = items.values().stream().filter(item -> !item.getSuccess()).collect(Collectors.toSet());
        if(ko.size()==0)
            status=DG_REPORT_STATUS.OK;
        else if(ko.size()==items.size())
            status=DG_REPORT_STATUS.KO;
        else
            status=DG_REPORT_STATUS.PARTIAL;
    }

    protected Boolean doTimeout(){
        return true;
    }

    public String getName(){
        return name;
    }

    public Boolean isOptional(){
        return optional;
    }

    public DG_REPORT_STATUS getStatus(){
        return status;
    }

    public boolean isOk() {
        return getStatus().equals(DG_REPORT_STATUS.OK);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("REPORT: ")
                .append(getClass().getSimpleName())
                .append(" (")
                .append(name)
                .append(") -> ")
                .append(status);
        if(optional)
            builder.append(" <OPTIONAL>");
        builder.append(System.lineSeparator())
                .append(new Date().toString())
                .append(System.lineSeparator());
        // Before a build the items map may be empty or stale, so items are listed only once built.
        if(built){
            items.values().forEach(item -> {
                builder.append(System.lineSeparator())
                        .append(item.toString());
            });
        }
        return builder.toString();
    }

}
