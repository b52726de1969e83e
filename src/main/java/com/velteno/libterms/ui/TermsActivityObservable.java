/*
 * Process-wide Observable through which the terms screen reports user actions, a retry request or
 * an accept press, to its observers. It also keeps the age chosen at acceptance.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

public final class TermsActivityObservable extends Observable {

    private static TermsActivityObservable instance = null;
    /**
     * Set just before DIALOG_ACCEPT_WAS_PRESSED is sent, and kept until it is overwritten.
     */
    private Integer ageOnAcceptance = null;

    protected TermsActivityObservable(){}

    /**
     * Synchronized lazy creation ensures only one instance is ever made.
     */
    public static synchronized TermsActivityObservable getInstance(){
        if(instance == null){
            instance = new TermsActivityObservable();
        }
        return instance;
    }

    public enum Events {
        USER_REQUESTED_RETRY_DOWNLOAD,
        DIALOG_ACCEPT_WAS_PRESSED,
    }

    public Integer getAgeOnAcceptance() {
        return this.ageOnAcceptance;
    }

    public void setAgeOnAcceptance(Integer age) {
        this.ageOnAcceptance = age;
    }

    public void notifyEvent(Events event) {
        // java.util.Observable skips notifyObservers unless it is marked changed, so this must
        // come first.
        setChanged();
        notifyObservers(event);
    }

    public void removeAllObservers() {
        deleteObservers();
    }
}
