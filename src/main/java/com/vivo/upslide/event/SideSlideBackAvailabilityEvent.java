/*
 * Bus event saying whether side-slide back is available for a given package and activity name. It
 * prints all three fields from toString.
 */
package com.vivo.upslide.event;

import com.vivo.upslide.recents.events.EventBus;

public class SideSlideBackAvailabilityEvent extends EventBus.Event {
    public String packageName;
    public String activityName;
    public boolean available;

    public SideSlideBackAvailabilityEvent(String packageName, String activityName, boolean available) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.available = available;
    }

    @Override
    public String toString() {
        // Both names are wrapped in single quotes, and a null name prints as null. For example,
        // pkg, Main and true give SideSlideBackAvailabilityEvent{packageName='pkg',
        // activityName='Main', available=true}.
        return "SideSlideBackAvailabilityEvent{" +
                "packageName='" + packageName + '\'' +
                ", activityName='" + activityName + '\'' +
                ", available=" + available +
                '}';
    }
}
