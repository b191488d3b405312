/*
 * Pairs a value of any type with an Integer order so that a collection of values can be sorted by
 * that order; GetRequest.getLinkedSort builds these for sort fields.
 */
package com.brinorix.sca.scar.server.core.model;

public class SortedView<VIEW_TYPE> {

    private Integer order;

    private VIEW_TYPE view;

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setView(VIEW_TYPE view) {
        this.view = view;
    }

    public Integer getOrder() {
        return order;
    }

    public VIEW_TYPE getView() {
        return view;
    }

    public SortedView() {

    }

    public SortedView(Integer order, VIEW_TYPE view) {
        this.order = order;
        this.view = view;
    }
}
