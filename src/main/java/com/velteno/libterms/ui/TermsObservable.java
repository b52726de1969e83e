/*
 * Process-wide observable that broadcasts terms download events, with a success flag that
 * observers can read when notified. getInstance lazily creates the single shared instance. Callers
 * set the flag before calling notifyEvent so observers see the current result.
 */
package com.velteno.libterms.ui;

import java.util.Observable;

public final class TermsObservable extends Observable {
	private static TermsObservable instance;
	private boolean downloadSuccessful;
	
	protected TermsObservable() {
		
		//Do nothing to ensure nothing else creates this class
		
	}

	public static TermsObservable getInstance() {
		if( instance == null ) {
			instance = new TermsObservable();
		}
		
		return instance;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "TermsObservable" );
		sb.append( " [" );
		sb.append( "wasSuccess " ).append( this.downloadSuccessful );
		sb.append( "]" );
		
		return sb.toString();
	}
	
	public boolean downloadWasSuccessful() {
		return this.downloadSuccessful;
	}
	
	public void setDownloadWasSuccessful( boolean wasSuccessful ) {
		this.downloadSuccessful = wasSuccessful;
	}
	
	public enum Events {
		TERMS_DOWNLOAD_FINISHED,
		CONFIG_DOWNLOAD_RESTARTED
	}
	
	public void notifyEvent( Events eventType ) {
		// Observable only notifies while its changed flag is set, and notifyObservers clears it
		// again, so each event needs this call first.
		setChanged();
		notifyObservers( eventType );
	}
	
	public void removeAllObservers() {
		deleteObservers();
	}
}
