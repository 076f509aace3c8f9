package com.nornenix.ebook.app.utils;

/**
 * EventBus event: an action string and an optional payload. Activities get it in onEventCallback,
 * fragments in onPageStateChanged.
 */
public class EventMessage<T> {
    private String action;
    private T data;

    public EventMessage() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
