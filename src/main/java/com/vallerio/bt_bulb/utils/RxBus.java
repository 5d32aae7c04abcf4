package com.vallerio.bt_bulb.utils;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The app-wide event bus. The injected instance (post, toObservable) and the static forms
 * (send, observe) reach the same subject.
 */
public class RxBus {
    private static final Subject<Object, Object> BUS = new SerializedSubject<>(PublishSubject.create());

    public void post(Object event) {
        send(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        return observe(eventType);
    }

    public static void send(Object event) {
        BUS.onNext(event);
    }

    public static <T> Observable<T> observe(Class<T> eventType) {
        return BUS.ofType(eventType);
    }
}
