package android.telephony;

/**
 * Stand-in for the vendor ROM's SIM record (android.telephony.FtSubInfo): the subscription id,
 * icon, display name and carrier name of one SIM slot, filled from the stock SubscriptionInfo.
 */
public class FtSubInfo {
    public int mSubId;
    public int mSimIconRes;
    public String mDisplayName;
    public String mCarrierName;

    FtSubInfo(SubscriptionInfo info) {
        mSubId = info.getSubscriptionId();
        mSimIconRes = com.android.internal.R.drawable.ic_sim_card_multi_24px_clr;
        mDisplayName = info.getDisplayName() == null ? null : info.getDisplayName().toString();
        mCarrierName = info.getCarrierName() == null ? null : info.getCarrierName().toString();
    }
}
