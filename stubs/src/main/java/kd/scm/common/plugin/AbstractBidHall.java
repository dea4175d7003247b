// Replacement for the shared SCM library's kd.scm.common.plugin.AbstractBidHall: drives a bid hall form (first display, countdown, timed refresh, rule labels).
package kd.scm.common.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.SouBidHallUtil;

/**
 * Base of a bid hall. The subclass loads the bid bill ({@link #getSouBidBill()}), binds it
 * ({@link #bindData(DynamicObject)}) and enables its buttons ({@link #changeBtnEnable}); this base
 * shows the bill when the hall opens, keeps the remaining-time countdown {@code countdownap}, refreshes
 * on the timer {@code autorefresh_cd} every {@link #getRefreshTime()} seconds when something changed
 * ({@link #needFresh(boolean)}), and marks the page cache {@code hasCache} once the first bind succeeded.
 */
public abstract class AbstractBidHall extends AbstractFormPlugin implements CountDownListener {

    private static final String COUNTDOWN = "countdownap";
    private static final String AUTO_REFRESH = "autorefresh_cd";
    private static final String HAS_CACHE = "hasCache";
    /** Page-cache copies of what the last refresh saw: bid status, last quote instant, delay instant. */
    private static final String SEEN_STATUS = "bidhall_seenstatus";
    private static final String SEEN_QUOTE = "bidhall_seenquote";
    private static final String SEEN_DELAY = "bidhall_seendelay";

    /** Loads the bid bill shown in the hall; throws when it cannot be found. */
    protected abstract DynamicObject getSouBidBill();

    /** Shows the bill in the hall; a null bill leaves the view as it is. */
    protected abstract void bindData(DynamicObject quoBidBill);

    /** Sets the status label and model value and enables the quote buttons for the bill's status. */
    protected abstract void changeBtnEnable(DynamicObject quoBidBill, AbstractBidHall plugin);

    /** Seconds between two automatic refreshes. */
    protected abstract int getRefreshTime();

    @Override
    public void initialize() {
        super.initialize();
        // Subclasses override registerListener without calling super, so the timers are heard from here.
        CountDown countDown = this.getControl(COUNTDOWN);
        countDown.addCountDownListener(this);
        CountDown autoRefresh = this.getControl(AUTO_REFRESH);
        autoRefresh.addCountDownListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showBill(this.needFresh(true));
        CountDown autoRefresh = this.getControl(AUTO_REFRESH);
        autoRefresh.setDuration(getRefreshTime());
    }

    @Override
    public void onCountDownEnd(CountDownEvent evt) {
        CountDown countDown = (CountDown) evt.getSource();
        if (COUNTDOWN.equals(countDown.getKey())) {
            // The bidding time ran out: bind the bill again so status, countdown and buttons follow.
            showBill(this.needFresh(true));
        } else if (AUTO_REFRESH.equals(countDown.getKey())) {
            Object status = this.getModel().getValue("bidstatusval");
            if (BidStatusEnum.BIDDING.getVal().equals(status) || BidStatusEnum.PAUSED.getVal().equals(status)
                    || BidStatusEnum.END.getVal().equals(status)) {
                showBill(this.needFresh(false));
            }
            countDown.setDuration(getRefreshTime());
        }
    }

    private void showBill(DynamicObject quoBidBill) {
        if (quoBidBill == null) {
            return;
        }
        this.bindData(quoBidBill);
        // From now on the subclass updates its rows in place instead of building them.
        this.getPageCache().put(HAS_CACHE, "1");
    }

    /**
     * Reloads the bill and returns it when {@code force} is true or when, since the last check, its
     * bid status changed, a supplier quoted on it (the app-cache entry of its id) or a quote delayed it
     * (pause time equal to pause start time, at a new instant). Returns null otherwise.
     */
    protected DynamicObject needFresh(boolean force) {
        DynamicObject quoBidBill = this.getSouBidBill();
        IPageCache cache = this.getPageCache();
        boolean changed = force;
        String status = quoBidBill.getString("bidstatus");
        if (!String.valueOf(status).equals(cache.get(SEEN_STATUS))) {
            cache.put(SEEN_STATUS, String.valueOf(status));
            changed = true;
        }
        String lastQuote = this.getAppCache().get(String.valueOf(quoBidBill.getPkValue()));
        if (lastQuote != null && !lastQuote.equals(cache.get(SEEN_QUOTE))) {
            cache.put(SEEN_QUOTE, lastQuote);
            changed = true;
        }
        Date pauseTime = quoBidBill.getDate("pausetime");
        Date pauseStartTime = quoBidBill.getDate("pausestarttime");
        if (pauseTime != null && pauseStartTime != null && pauseTime.getTime() == pauseStartTime.getTime()) {
            String delay = String.valueOf(pauseTime.getTime());
            if (!delay.equals(cache.get(SEEN_DELAY))) {
                cache.put(SEEN_DELAY, delay);
                changed = true;
            }
        }
        return changed ? quoBidBill : null;
    }

    /**
     * Shows the remaining time (labels {@code hours}, {@code minutes}, {@code seconds} when present,
     * countdown {@code countdownap} in seconds, paused at 0 or while the bill is paused), then lets the
     * subclass set the status and buttons.
     */
    protected void setRestOfTime(DynamicObject quoBidBill) {
        long restOfTime = SouBidHallUtil.getRestOfTime(quoBidBill);
        setLabel("hours", String.valueOf(restOfTime / 3600000L));
        setLabel("minutes", String.valueOf(restOfTime % 3600000L / 60000L));
        setLabel("seconds", String.valueOf(restOfTime % 60000L / 1000L));
        CountDown countDown = this.getControl(COUNTDOWN);
        countDown.setDuration((int) (restOfTime / 1000L));
        if (restOfTime == 0L || BidStatusEnum.PAUSED.getVal().equals(quoBidBill.getString("bidstatus"))) {
            countDown.pause();
        }
        this.changeBtnEnable(quoBidBill, this);
    }

    /**
     * The rule labels every hall shares: the price trend (the combo item name of
     * {@code quotationtrend}) and whether quotes start from a large base ({@code islargebase}).
     */
    protected void setBidRuleInfo(DynamicObject quoBidBill) {
        ComboProp trendProp = (ComboProp) quoBidBill.getDynamicObjectType().getProperty("quotationtrend");
        setLabel("quotationtrend", trendProp.getItemByName(quoBidBill.getString("quotationtrend")));
        setLabel("islargebase", quoBidBill.getBoolean("islargebase")
                ? ResManager.loadKDString("是", "AbstractBidHall_0", "scm-quo-formplugin")
                : ResManager.loadKDString("否", "AbstractBidHall_1", "scm-quo-formplugin"));
    }

    private void setLabel(String key, String text) {
        Label label = this.getControl(key);
        label.setText(text);
    }
}
