// Stand-in for Restlet (org.restlet, not served): a list of named parameters, such as headers.
package org.restlet.util;

import java.util.ArrayList;

public class Series<T> extends ArrayList<T> {
}
