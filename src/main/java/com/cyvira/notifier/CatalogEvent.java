/*
 * Holds an event's id, name and url; its name, via toString, is the list row's text.
 */
package com.cyvira.notifier;

/**
 * One catalog event, as the events server's JSON array and a push's "message" carry it.
 */
public class CatalogEvent {
    public String id;
    public String name;
    public String url;

    @Override
    public String toString() {
        return name;
    }
}
