/* Stand-in for the Singular SDK (not served by any registry): called members only; keeps what it is sent. */
package com.singular.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Singular {
    public static final List<SingularAdData> adRevenues = new CopyOnWriteArrayList<>();

    public static void adRevenue(SingularAdData data) {
        adRevenues.add(data);
        System.out.println("Singular stand-in: ad revenue " + data);
    }
}
