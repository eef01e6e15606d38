/*
 * A tracking contract with event type codes for sale, sale value and sign-up. Its track overloads
 * can also attach parameters and a price with its currency.
 */
package com.synovia.apptracker;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Map;

public interface SynoviaTracker {
    int EVENT_SALE = 4;
    int EVENT_SALE_VALUE = 5;
    int EVENT_SIGN_UP = 6;

    void stop();
    void trackOpen();

    void track(int eventType);
    void track(int eventType, Map<String, Object> params);

    void track(int eventType, Map<String, Object> params, Currency currency, BigDecimal price);
}
