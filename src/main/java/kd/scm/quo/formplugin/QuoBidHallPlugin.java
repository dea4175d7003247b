/*
 * Drives a supplier's live bidding screen for one bid bill, which is loaded by the bidBillId form
 * parameter and reloaded from the database whenever fresh state is needed. On open it fills in the
 * rule, status, time and quote fields and records the supplier's sign-in. It then starts a
 * one-second countdown that keeps re-arming itself and polls for changes. The add and reduce
 * operations step the proposed amount; commit validates it, appends a quote row, may extend the
 * deadline and saves the bill. Values shared between these steps live in the page cache, so the
 * load sequence must run before the operations that read them.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.plugin.AbstractQuoFormPlugin;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchangeHelper;
import kd.scm.common.util.SouBidHallUtil;

/**
 * 报价大厅
 *
 */
public class QuoBidHallPlugin extends AbstractQuoFormPlugin implements CountDownListener{
    private static Log log = LogFactory.getLog(QuoBidHallPlugin.class);
	
	/**
	 * Entry of the bid bill holding the invited suppliers with their enrollment and sign-in state.
	 */
	private static final String SUPQUOENTRY = "supquoentry";
	/**
	 * Entry holding every submitted quote of every supplier, in bill currency, with the quote
	 * currency and rate beside it.
	 */
	private static final String QUOENTRY = "quoentry";
    
    /**
     * Operation keys dispatched in afterDoOperation; an operation reaches its handler only when
     * its key equals one of these.
     */
    private static final String ADD = "add";
    private static final String REDUCE = "reduce";
    private static final String COMMIT = "commit";
    
    private static final String REFRESH="refresh";
	
	/**
	 * Both countdown controls report to onCountDownEnd, which tells them apart by key; each is
	 * registered only when the form returns a control for that key.
	 */
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CountDown countdown =  this.getControl("countdownap");
        if (countdown != null) {
            countdown.addCountDownListener(this);
        }
        CountDown autorefresh_cd = this.getControl("autorefresh_cd");
        if(autorefresh_cd!=null){
        	autorefresh_cd.addCountDownListener(this);
        }
    }
	
    /**
     * Builds the whole hall from the database, then arms autorefresh_cd for one second; its end
     * event re-arms it, which gives the one-second polling loop.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        bindDataAndSignIn();
        this.setAutoRefreshTime(1);
    }
    
    /**
     * Order matters: setSupQuoInfo caches supplierPk, and setCurrencyAndExchange must precede
     * setQuoInfo because it writes the exchangerate field and the quoamtprecision cache entry that
     * setQuoInfo reads. When no bill is found nothing is bound and none of the cache keys below
     * are written.
     */
    private void bindDataAndSignIn(){
    	DynamicObject quoBidBill = getQuoBidBill();
        if (quoBidBill == null) {
            return;
        }
        setTitle(quoBidBill);
        setCurrencySign(quoBidBill);
        setBidStatus(quoBidBill);
        setRestOfTime(quoBidBill);
        setBidRuleInfo(quoBidBill);
        setSupQuoInfo(quoBidBill);
        setCurrencyAndExchange(quoBidBill);
        setQuoInfo(quoBidBill);
        // 设置是否可自由报价
        setFreeQuote(quoBidBill);
        
        // curr, org and maxamount are dereferenced without null checks, so the bill must carry all
        // three. settCurrency is the base for rate lookups in propertyChanged, purorg selects the
        // company for those rates, and maxamount is the fallback proposed amount there.
        DynamicObject currency = quoBidBill.getDynamicObject("curr");
        // 缓存当前采购单币种值，切换币种时用于比较
        getPageCache().put("settCurrency", currency.getPkValue().toString());
         
        DynamicObject purorg=quoBidBill.getDynamicObject("org");
        getPageCache().put("purorg", purorg.getPkValue().toString());
        getPageCache().put("maxamount", quoBidBill.get("maxamount").toString());
        //签到
        signIn(quoBidBill);
    }
    
    /**
     * Marks the current supplier's rows as signed in. Rows already signed in or belonging to
     * another supplier are skipped. The bill is saved only when at least one row changed, so
     * reopening the hall does not save again; without a matching supplier nothing happens.
     */
    private void signIn(DynamicObject quoBidBill){
        DynamicObjectCollection supquoentry = quoBidBill.getDynamicObjectCollection("supquoentry");
        DynamicObject supplierByCurrentUser = getSupplierByCurrentUser(quoBidBill);
        if(supplierByCurrentUser==null){
        	return ;
        }
        boolean needSignFlag = false;
        for(DynamicObject entry : supquoentry){
    		boolean signin = entry.getBoolean("signin");
    		if(signin || supplierByCurrentUser.getLong("id") != entry.getLong("entrysupplier.id")){
    			continue;
    		}
    		needSignFlag = true;
    		entry.set("signin","1");
    		entry.set("signuser", RequestContext.get().getCurrUserId());
    		entry.set("signtime", TimeServiceHelper.now());
        }
        if(needSignFlag){
        	SaveServiceHelper.save(quoBidBill.getDataEntityType(), new Object[]{quoBidBill});
        }

    }
    
    /**
     * The amount field is editable only while bidding and only if the bill allows free quoting;
     * otherwise the user cannot type into it, and it changes only through the add/reduce
     * operations and setQuoInfo.
     */
    private void setFreeQuote(DynamicObject quoBidBill) {
        
        String bidstatus = quoBidBill.getString("bidstatus");
        
        if(BidStatusEnum.BIDDING.getVal().equals(bidstatus)) {
            
            this.getView().setEnable(quoBidBill.getBoolean("isfreequote"), "becommitquo");
        }else {
            this.getView().setEnable(Boolean.FALSE, "becommitquo");
        }
    }

    /**
     * Handles both countdowns. For autorefresh_cd it reloads only when the status in bidstatusval
     * is bidding, paused or ended and isRefresh agrees. It then resets the duration to one second
     * so the next tick fires, even when nothing was reloaded. The other registered countdown,
     * countdownap, triggers a one-time reload of the quote list and proposed amount, guarded by
     * the firstEnd cache flag.
     */
    @Override
    public void onCountDownEnd(CountDownEvent countDownEvt){
    	IPageCache cache =this.getPageCache();
    	String first=cache.get("firstEnd");
    	CountDown countDown = (CountDown)countDownEvt.getSource();
    	if("autorefresh_cd".equals(countDown.getKey())){
    		// bidstatusval is written by setBidStatus, so the status tested here is the one last
    		// displayed, not the database value.
    		String bidStatus=(String) this.getModel().getValue("bidstatusval");
    		if(bidStatus.equals(BidStatusEnum.BIDDING.getVal()) || bidStatus.equals(BidStatusEnum.PAUSED.getVal())
    				|| bidStatus.equals(BidStatusEnum.END.getVal())){
    			//正在进行、被暂停或已结束时，按需刷新
    			if(isRefresh()){
    				DynamicObject bidBill = getQuoBidBill();
    				if(null!=bidBill){
    					setBidStatus(bidBill);
    			    	this.dealNewestQuoInfo(bidBill);
    					setRestOfTime(bidBill);
    				}
    			}
    		}
    		countDown.setDuration(1);
    	}else{
    		DynamicObject bidBill = getQuoBidBill();
    		//进入页面时第一次倒计时完成
        	if(first==null && bidBill!=null){
        		setSupQuoInfo(bidBill);
        		setQuoInfo(bidBill);
        		try {
					// The two-second pause runs on the thread handling this event, before the
					// remaining time is redisplayed; an interruption is only logged and the method
					// continues.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					log.error(e);
				}
        		setRestOfTime(bidBill);
	        	cache.put("firstEnd", "1");
	        }
    	}
    }
    
    /**
     * Decides whether a one-second tick should reload the hall; each call loads the bill itself.
     * It returns true in three cases: the database status differs from the cached bidstatus
     * (always on the first call, when nothing is cached), every fourth tick of the curSecond
     * counter, or a new deadline extension. The counter runs null→1, 1→2, 2→3, 3→4, then 4 resets
     * to 1 with a true result, so after the first pass it fires every four ticks.
     */
    public boolean isRefresh(){
    	DynamicObject bidBill = getQuoBidBill();
    	String curBidStatus=this.getPageCache().get("bidstatus");
    	if(null==bidBill){
    		return false;
    	}
    	String newBidStatus=bidBill.getString("bidstatus");
    	if(!StringUtils.equals(curBidStatus, newBidStatus)){
    		this.getPageCache().put("bidstatus", newBidStatus);
    		return true;
    	}else{
    		String curSecond= this.getPageCache().get("curSecond");
    		if(null!=curSecond){
    			int curSecondInt=Integer.parseInt(curSecond);
    			if(curSecondInt%4==0){
    				curSecondInt =1;
    				this.getPageCache().put("curSecond" ,String.valueOf(curSecondInt));
    				return true;
    			}else{
    				this.getPageCache().put("curSecond" ,String.valueOf(++curSecondInt));
    			}
    		}else{
    			this.getPageCache().put("curSecond" ,"1");
    		}    	
    		// A deadline extension from delay() stamps pausetime and pausestarttime with the same
    		// instant. When both are equal and that instant differs from the one cached as
    		// delaytime, it is cached and a reload is forced once per extension, on every client
    		// polling this bill. On a tick where the counter fired this check is skipped, so it
    		// catches up on the next tick.
    		String delaytimeStr =this.getPageCache().get("delaytime");
    		long delaytime=delaytimeStr == null ? 0 : Long.parseLong(delaytimeStr);
    	
    		Date pausetime= bidBill.getDate("pausetime");
    		Date pausestarttime=bidBill.getDate("pausestarttime");
    		if(null!=pausetime && null!=pausestarttime){
    			if(pausetime.getTime()==pausestarttime.getTime()){
    				if(delaytime!= pausetime.getTime()){
    					this.getPageCache().put("delaytime", String.valueOf(pausetime.getTime()));
    					return true;
    				}
    			}
    		}
    	 }
    	return false;
    }
	
    /*
     * 设置标题
     */
    private void setTitle(DynamicObject quoBidBill){
    	// The title is the resource template filled with the bill name and the initiating org
    	// name. The template is left open, so the current supplier's name, or nothing when none is
    	// found, is appended before the closing parenthesis.
    	IFormView view = this.getView();
    	DynamicObject org = quoBidBill.getDynamicObject("org");
    	String name = quoBidBill.getString("name");
    	Label titleLabel = this.getControl("title");
    	StringBuilder titleSb = new StringBuilder();
    	titleSb.append(MessageFormat.format(ResManager.loadKDString("{0}(发起方：{1}--供应商："
    			,"QuoBidHallPlugin_0","scm-quo-formplugin",new Object[0]),name,org.getString("name")));
    	DynamicObject supplier = getSupplierByCurrentUser(quoBidBill);
    	if(supplier != null){
    		titleSb.append(supplier.getString("name"));
    	}
    	titleSb.append(')');
    	titleLabel.setText(titleSb.toString());
    }
    
    /**
     * 设置币种标签
     * @param quoBidBill
     */
    private void setCurrencySign(DynamicObject quoBidBill){
		// Shows the bill currency sign on both quote labels and caches its amount precision as
		// settamtprecision, which commit uses to truncate submitted amounts. The quote currency
		// may later differ; setCurrency then replaces the signs.
		DynamicObject currency = quoBidBill.getDynamicObject("curr");
    	Label newQuoteCurrSignLabel = this.getControl("newquotecurrsign");
    	String currSign = currency.getString("sign");//币种符号
    	if(null!=newQuoteCurrSignLabel){
    		newQuoteCurrSignLabel.setText(currSign);
    	}
    	Label myNewQuoteCurrSignLabel = this.getControl("mynewquotecurrsign");
        if(null!=myNewQuoteCurrSignLabel){
        	myNewQuoteCurrSignLabel.setText(currSign);
        }
        this.getPageCache().put("settamtprecision", currency.getInt("amtprecision")+"");
    }
    
    /*
     * 获取竞价单对象
     */
	private DynamicObject getQuoBidBill() {
		// Loads the bill fresh from the database on every call, filtering on id = bidBillId, which
		// must parse as a long. The selection covers the header fields, both entries, and the
		// currency sign, precision and bidrestoftime read elsewhere in this plugin. It returns
		// null when the parameter is absent or no row matches.
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		Object bidBillIdObj = param.get("bidBillId");
		if (bidBillIdObj == null) {
			return null;
		} else {
			Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>(2);
			Map<String, Object> idMap = new HashMap<String, Object>(1);
			idMap.put("=", Long.parseLong(bidBillIdObj.toString()));
			params.put("id", idMap);
			String selectFields = DynamicObjectUtil.getSelectfields("quo_bidbill", false);
			selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", SUPQUOENTRY,
					false);
			selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", QUOENTRY,
					false);
			selectFields = selectFields + ",curr.sign,curr.amtprecision,bidrestoftime";
			DynamicObject[] objs = ORMUtil.load("quo_bidbill", selectFields, params);
			return objs.length == 0 ? null : objs[0];
		}
	}
    
    /*
     * 获取供应商主键
     */
    private String getSupplierPkByCurrentUser(DynamicObject quoBidBill){
    	// Caches the first non-null supplier pk under supplierPk for the page's lifetime. A null
    	// result is not cached, so the partner lookup repeats on each call until a supplier is
    	// found.
    	IPageCache cache =this.getPageCache();
    	String supplierPk=cache.get("supplierPk");
    	if(supplierPk !=null){
    		return supplierPk;
    	}
    	DynamicObject supplier = getSupplierByCurrentUser(quoBidBill);
		if (supplier != null) {
			supplierPk = supplier.getPkValue().toString();
			cache.put("supplierPk", supplierPk);
		}
    	return supplierPk;
    }
    
    //通过当前用户获取对应供应商
    private DynamicObject getSupplierByCurrentUser(DynamicObject quoBidBill){
    	// Returns the supplier of the first supquoentry row that has an enrollment and whose
    	// supplier id is among the suppliers bound to the current user's business partner. Rows
    	// without supenroll are ignored, and null is returned when none match or the partner list
    	// is null.
    	List<Long> suppliers =BizPartnerUtil.getSupplierByUserOfBizPartner();
    	DynamicObjectCollection cols = quoBidBill.getDynamicObjectCollection("supquoentry");
    	for(DynamicObject col: cols){
    		DynamicObject supEnroll = col.getDynamicObject("supenroll");
    			DynamicObject entrysupplier = col.getDynamicObject("entrysupplier");
    			if(supEnroll !=null
    					&& suppliers!=null
    					&& entrysupplier!=null
    					&& suppliers.contains(Long.parseLong(entrysupplier.getPkValue().toString()))){
    				return entrysupplier;
    			}
    	}
    	return null;
    }
    
    /**
     * 剩余时间，秒表
     */
    private void setRestOfTime(DynamicObject quoBidBill) {
    	// Splits the remaining milliseconds into whole days, hours, minutes and seconds. For
    	// 93,784,000 ms: days = 1, hours = 7,384,000 / 3,600,000 = 2, minutes = 184,000 / 60,000 =
    	// 3, seconds = 93,784 − 86,400 − 7,200 − 180 = 4. Only hours, minutes and seconds are
    	// written to labels.
    	IFormView view = this.getView();
    	
    	//竞价状态
    	String bidStatus= quoBidBill.getString("bidstatus");
    	
    	CountDown countdown =  this.getControl("countdownap");
    	// In every caller that calls both, setBidStatus runs first, so a bill still marked bidding
    	// but out of time ends with its add, reduce and commit buttons disabled by the check
    	// below.
    	long restOfTime =SouBidHallUtil.getRestOfTime(quoBidBill);
    	
        // 剩余天数
    	long days = restOfTime / (24 * 60 * 60 * 1000);
        // 剩余小时数
    	long hours = (restOfTime - days * 24 * 60 * 60 * 1000) / (60 * 60 * 1000);
        // 剩余分钟数
    	long minutes = (restOfTime - days * 24 * 60 * 60 * 1000 - hours * 60 * 60 * 1000) / (60 * 1000);
        // 剩余秒数
    	long second = restOfTime / 1000 - days * 24 * 60 * 60 - hours * 60 * 60 - minutes * 60;
    	
    	Label hoursLabel = this.getControl("hours");
    	if(hoursLabel != null){
    		hoursLabel.setText(String.valueOf(hours));
    	}
    	Label minutesLabel = this.getControl("minutes");
    	if(minutesLabel != null){
    		minutesLabel.setText(String.valueOf(minutes));
    	}
    	Label secondsLabel = this.getControl("seconds");
    	if(secondsLabel != null){
    		secondsLabel.setText(String.valueOf(second));
    	}
    	
    	if(countdown != null){
    		// The countdown takes whole seconds, so any remainder below one second is dropped; a
    		// zero remainder pauses the countdown rather than letting it run.
    		countdown.setDuration((int)(restOfTime/1000));
            if (restOfTime == 0) {
            	countdown.pause();
            }
    	}
    	
    	// A paused bill keeps its duration but stops the client clock, so the displayed time does
    	// not drain while bidding is paused.
    	if(countdown != null && bidStatus.equals(BidStatusEnum.PAUSED.getVal())){
    		countdown.setDuration((int)(restOfTime/1000));
    		countdown.pause();
    	}
        
        // 竞价状态不是进行中或暂停 或者 时间结束了
        if (!(bidStatus.equals(BidStatusEnum.BIDDING.getVal())||bidStatus.equals(BidStatusEnum.PAUSED.getVal())) || restOfTime <= 0) {
            // 按钮不可用
            view.setEnable(false, "tbladd", "tblreduce", "tblcommit");
        }
    	//拍品附件，在非评标中、竞价中状态，不可以
		if(!(bidStatus.equals(BidStatusEnum.BIDDING.getVal()) || bidStatus.equals(BidStatusEnum.EVALUATING.getVal()))){
			// The attachment button is enabled only while bidding or evaluating.
			view.setEnable(false, "tblattach");
		}else{
			view.setEnable(true, "tblattach");
		}
    }
    
    /**
     * 设置竟价状态
     */
    private void setBidStatus(DynamicObject quoBidBill) {
    	// Shows the localized status name and mirrors the raw status value into bidstatusval for
    	// the polling check. Add, reduce and commit are enabled only while bidding; setRestOfTime
    	// may disable them again when time has run out.
    	String bidStatus = quoBidBill.getString("bidstatus");
		BidStatusEnum bidStatusEnum = BidStatusEnum.fromVal(bidStatus);
    	Label bidStatusLabel = this.getControl("bidstatus");
    	bidStatusLabel.setText(MessageFormat.format(ResManager.loadKDString("当前状态：{0}","QuoBidHallPlugin_1","scm-quo-formplugin",new Object[0]), bidStatusEnum.getName()));
    	
    	this.getModel().setValue("bidstatusval", bidStatus);
    	
    	IFormView view = this.getView();
    	if (bidStatusEnum.equals(BidStatusEnum.BIDDING)) {
            // 只有在竟价中才可用
            view.setEnable(true, "tbladd", "tblreduce", "tblcommit");
        } else {
            view.setEnable(false, "tbladd", "tblreduce", "tblcommit");
        }
    }
    
    /*
     * 设置竟价规则信息
     */
    private void setBidRuleInfo(DynamicObject quoBidBill) {
    	// Displays the bidding rules and caches reduceType, reducePct, bidCount, sumTaxamount and
    	// minAmount as strings for calCommitQuoAmt and commit, so it must run before those
    	// operations.
    	IPageCache cache = this.getPageCache();
    	IFormView view = this.getView();
    	Date openDate = quoBidBill.getDate("opendate");
    	this.getModel().setValue("opendate", openDate);
    	
    	int bidTime = quoBidBill.getInt("bidtime");
    	log.info("竞价时长"+bidTime);
    	Label bidtimeLabel = this.getControl("bidtime");
    	bidtimeLabel.setText(MessageFormat.format(ResManager.loadKDString("{0}分钟","QuoBidHallPlugin_2","scm-quo-formplugin",new Object[0]), bidTime));
    	
    	int lasttime = quoBidBill.getInt("lasttime");
    	if(lasttime > 0){
	    	Label lasttimeLabel = this.getControl("lasttime");
	    	lasttimeLabel.setText(String.valueOf(lasttime));
	    	Label delaytimeLabel = this.getControl("delaytime");
	    	delaytimeLabel.setText(quoBidBill.getString("delaytime"));
	    	this.getView().setVisible(true, "delayflexpanelap1");
    	}else{
    		this.getView().setVisible(false, "delayflexpanelap1");
    	}
    	
    	DynamicObject curr = quoBidBill.getDynamicObject("curr");
    	BigDecimal baseAmount = BigDecimal.ZERO;
    	// The cache keeps the unrounded base amount while the field shows the rounded one. For
    	// example, 1234.5678 at precision 2 displays as 1234.57, but calCommitQuoAmt and commit
    	// work from 1234.5678.
    	String sumTaxamount = String.valueOf(quoBidBill.get("sumtaxamount"));
    	String sign = "";
    	if(curr != null){
    		sign = curr.getString("sign");
    		int precision = (int)curr.get("amtprecision");
			// The base amount is shown at the bill currency precision.
			baseAmount = new BigDecimal(sumTaxamount).setScale(precision, RoundingMode.HALF_UP);
    	}else{
    		baseAmount = new BigDecimal(sumTaxamount);
    	}
    	
    	this.getModel().setValue("sumtaxamount", baseAmount);
    	
    	Label reducetypeLabel = this.getControl("reducetype");
    	String reduceType=quoBidBill.getString("reducetype");
    	// A is a percentage step of the base amount and B a fixed step in the bill currency, as
    	// calCommitQuoAmt applies them; any other value leaves the label as it is.
    	if(reduceType.equals("A")){
    		reducetypeLabel.setText(ResManager.loadKDString("按比例(%)","QuoBidHallPlugin_4","scm-quo-formplugin",new Object[0]));
    	}else if(reduceType.equals("B")){
    		reducetypeLabel.setText(MessageFormat.format(ResManager.loadKDString("按金额({0})","QuoBidHallPlugin_5","scm-quo-formplugin",new Object[0]),sign));
    	}

    	
    	String reducePct = String.valueOf(quoBidBill.get("reducepct"));
    	this.getModel().setValue("reducepct", quoBidBill.get("reducepct"));
    	
    	Label bidcountLabel = this.getControl("bidcount");
    	int bidCount = quoBidBill.getInt("bidcount");
    	// A bid count of zero or less means unlimited quotes.
    	if(bidCount > 0){
    		bidcountLabel.setText(MessageFormat.format(ResManager.loadKDString("{0}次","QuoBidHallPlugin_6","scm-quo-formplugin",new Object[0]), String.valueOf(quoBidBill.get("bidcount"))));
    	}else{
    		bidcountLabel.setText(ResManager.loadKDString("不限","QuoBidHallPlugin_7","scm-quo-formplugin",new Object[0]));
    	}
    	
    	String minAmount = String.valueOf(quoBidBill.get("minamount"));
    	this.getModel().setValue("minamount", quoBidBill.get("minamount"));
    	log.info("报价最低限额"+minAmount);
    	Label open2Label = this.getControl("open2");
    	boolean isOpen = quoBidBill.getBoolean("open2");
		if (isOpen) {
			open2Label.setText(ResManager.loadKDString("公开排名","QuoBidHallPlugin_9","scm-quo-formplugin",new Object[0]));
		} else {
			open2Label.setText(ResManager.loadKDString("不公开排名","QuoBidHallPlugin_10","scm-quo-formplugin",new Object[0]));
		}
		// The trend text is shown only when the field is a combo and the label exists; the stored
		// value is passed to getItemByName and the result is displayed.
		DynamicProperty quotationTrendProperty = quoBidBill.getDynamicObjectType().getProperty("quotationtrend");
		if(quotationTrendProperty instanceof ComboProp) {
			String trend=quoBidBill.getString("quotationtrend");
			Label quotationtrend = this.getControl("quotationtrend");
			String itemByName = ((ComboProp)quotationTrendProperty).getItemByName(trend);
			if(quotationtrend!=null) {
				quotationtrend.setText(itemByName);
			}
		}
    	cache.put("reduceType", reduceType);
    	cache.put("reducePct", reducePct);
    	cache.put("bidCount", String.valueOf(bidCount));
    	cache.put("sumTaxamount", sumTaxamount);
    	cache.put("minAmount", minAmount);
    	setIsLargeBaseInfo(quoBidBill);
    }
    
    
    /**
     * 是否以大额基准价为基础报价
     * @param quoBidBill
     */
    private void setIsLargeBaseInfo(DynamicObject quoBidBill) {
    	Label islargebaseLabel = this.getControl("islargebase");
    	
    	boolean islargebase =quoBidBill.getBoolean("islargebase");
    	if(islargebase){
    		islargebaseLabel.setText(ResManager.loadKDString("是", "QuoBidHallPlugin_22", "scm-quo-formplugin", new Object[]{}));
    	}else{
    		islargebaseLabel.setText(ResManager.loadKDString("否", "QuoBidHallPlugin_23", "scm-quo-formplugin", new Object[]{}));
    	}
    }
    
    /**
     * 设置供应商报价信息
     */
    private void setSupQuoInfo(DynamicObject quoBidBill) {
    	// Rebuilds the grid with this supplier's quotes, walking quoentry from the last row to the
    	// first so the last-stored quote shows on top. Rows of other suppliers are skipped, but a
    	// row is kept when either pk is null. The count i of rows written drives the
    	// remaining-quote figure.
    	DynamicObjectCollection quoCols =  quoBidBill.getDynamicObjectCollection("quoentry");
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        model.deleteEntryData("entryentity");

        String supplierPk = getSupplierPkByCurrentUser(quoBidBill);
        
        int quoSize =quoCols.size();
        for(int j = quoSize-1;j >=0;j--){
        	DynamicObject quoCol = quoCols.get(j);
        	Object quoSupObj =quoCol.get("quotesupplier");
        	Object quoSupplierPk =null;
        	// quotesupplier may come back as a loaded object or as a bare pk, so both forms are
        	// reduced to a pk before being compared as strings.
        	if(quoSupObj instanceof DynamicObject) {
        		quoSupplierPk=((DynamicObject)quoSupObj).getPkValue();
        	}else {
        		quoSupplierPk=quoSupObj;
        	}
            if ((supplierPk!=null)&&(quoSupplierPk!=null)&&(!quoSupplierPk.toString().equals(supplierPk))) {
                continue;
            }
            
            ts.set("amount", quoCol.get("quoteamount"), i);
            ts.set("reduceamt", quoCol.get("reduceamt"), i);
            ts.set("quotetime", quoCol.get("quotedate"), i);
            ts.set("suppamount", quoCol.get("quosuppamount"), i);
            ts.set("suppreduceamt", quoCol.get("suppreduceamt"), i);
            if(quoCol.get("quocurrency")!=null && (quoCol.get("quocurrency") instanceof DynamicObject)) {
            	ts.set("quocurrency", ((DynamicObject)quoCol.get("quocurrency")).getPkValue(), i);
            }else {
            	ts.set("quocurrency", quoCol.get("quocurrency"), i);
            }
            ts.set("exchange", quoCol.get("exchange"), i);
            i++;
        }
        model.batchCreateNewEntryRow("entryentity", ts);
        IFormView view = this.getView();
        int bidCount = quoBidBill.getInt("bidcount");
        StringBuilder bidCountSb = new StringBuilder();
        //剩余次数
        int restOfBidCount = 0;
        // Remaining quotes = bidcount − own quotes, floored at 0: bidcount 3 with 2 quotes leaves
        // 1, and with 4 quotes leaves 0. For unlimited bills 0 is cached, which commit ignores
        // because it checks the remainder only when bidCount > 0.
        if(bidCount > 0){
        	restOfBidCount = bidCount - i;
        	if(restOfBidCount < 0){
        		restOfBidCount = 0;
        	}
        	bidCountSb.append(MessageFormat.format(ResManager.loadKDString("（报价次数还剩{0}次）","QuoBidHallPlugin_11","scm-quo-formplugin",new Object[0]), restOfBidCount));
        }else{
        	bidCountSb.append(ResManager.loadKDString("报价次数不限","QuoBidHallPlugin_12","scm-quo-formplugin",new Object[0]));
        }
        IPageCache cache = this.getPageCache();
        cache.put("restOfBidCount",String.valueOf(restOfBidCount));
    	Label quotenumLabel = this.getControl("quotenum");
    	quotenumLabel.setText(bidCountSb.toString());
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
		// Only successful operations reach the handlers, so any validation done by the operation
		// itself runs first.
		if (event.getOperationResult() != null && event.getOperationResult().isSuccess()) {
			switch (operateKey) {
			case ADD:
				add();
				break;
			case REDUCE:
				reduce();
				break;
			case COMMIT:
				commit();
				break;
			case REFRESH:
				refresh();
				break;
			default:
				break;
			}
		}
	}
	
	/*
	 * 加价
	 */
	private void add() {
		this.calCommitQuoAmt(ADD);
	}
	
	/*
	 * 减价
	 */
	private void reduce() {
		this.calCommitQuoAmt(REDUCE);
	}
	
	/*
	 *	加价减价后的报价金额
	 */
	private void calCommitQuoAmt(String type){
		// Steps the proposed amount up or down once. The step is computed in the bill currency,
		// then divided by the exchange rate into the quote currency at the quote precision,
		// half-up. Example A: base 10,000, pct 2, rate 1, precision 2 gives 200.00, so reducing
		// 9,000 yields 8,800.00. Example B: a step of 1 at rate 7 and precision 0 rounds to 0,
		// leaving the amount unchanged and raising the precision tip.
		IDataModel model = this.getModel();
		IPageCache cache = this.getPageCache();
		String reduceType = cache.get("reduceType");
		String reducePct = cache.get("reducePct");
		BigDecimal sumTaxAmount = CommonUtil.getBigDecimalPro(cache.get("sumTaxamount"));
		BigDecimal beCommitQuo = CommonUtil.getBigDecimalPro(model.getValue("becommitquo"));
		BigDecimal exchangerate = new BigDecimal(this.getModel().getValue("exchangerate").toString());
		int quoamtprecision=this.getQuoamtprecision("quoamtprecision");
		BigDecimal commitQuo = null;
		if(reduceType.equals("A")){ //按比例减价，减多少等于预算金额乘以百分比
			BigDecimal reduceAmt = sumTaxAmount.multiply(CommonUtil.getBigDecimalPro(reducePct).divide(CalConstant.BIGDECIMAL_ONEHUNDRED));
			reduceAmt=reduceAmt.divide(exchangerate, quoamtprecision, RoundingMode.HALF_UP);
			if(type.equals(ADD)){
				commitQuo = beCommitQuo.add(reduceAmt);
			}else if(type.equals(REDUCE)){
				commitQuo = beCommitQuo.subtract(reduceAmt);
			}
		}else if(reduceType.equals("B")){ //按金额减价
			BigDecimal reduceAmt =  CommonUtil.getBigDecimalPro(reducePct);
			reduceAmt=reduceAmt.divide(exchangerate, quoamtprecision, RoundingMode.HALF_UP);
			if(type.equals(ADD)){
				commitQuo = beCommitQuo.add(reduceAmt);
			}else if(type.equals(REDUCE)){
				commitQuo = beCommitQuo.subtract(reduceAmt);
			}
		}
		// An unchanged result is still written back; only the tip distinguishes it. With any
		// reduceType other than A or B, commitQuo stays null and null is written.
		if(commitQuo!=null&&commitQuo.compareTo(beCommitQuo)==0) {
			this.getView().showTipNotification(ResManager.loadKDString("因精度影响报价未变动，请确认对应币种精度。","QuoBidHallByEntryPlugin_0","scm-quo-formplugin",new Object[0]));
		}
		this.getModel().setValue("becommitquo", commitQuo);
	}
	/**
	 * 缓存中精度的转成Integer
	 * 
	 * @param precision
	 * @return
	 */
	private int getQuoamtprecision(String precision) {
		// Returns the integer precision cached under the given key (quoamtprecision or
		// settamtprecision), or 0 when it has not been cached.
		int quoamtprecision = 0;
		String quoamtprecisionstr = this.getPageCache().get(precision);
		if (quoamtprecisionstr != null) {
			quoamtprecision = Integer.parseInt(quoamtprecisionstr);
		}
		return quoamtprecision;
	}
	/*
	 * 提交
	 */
	private void commit() {
		// Reloads the bill so the status and remaining time checked are the current database
		// values, not the displayed ones. The checks run in order: remaining quote count, minimum
		// amount, positive amount, then the base price unless islargebase; each stops with a
		// message. A passing quote becomes a new quoentry row and may extend the deadline. It is
		// saved with the whole bill, and the screen is rebuilt from that in-memory bill.
		IFormView view = this.getView();
		IPageCache cache = this.getPageCache();
		IDataModel model = this.getModel();
		DynamicObject bidBill = getQuoBidBill();
		if (bidBill == null) {
			log.info("获取竞价单据信息失败。");
			return;
		}
		String bidStatus = bidBill.getString("bidstatus");
		long restOfTime = SouBidHallUtil.getRestOfTime(bidBill);
		//竞价中 且剩余时间大于0
		if (bidStatus.equals(BidStatusEnum.BIDDING.getVal()) && restOfTime > 0) {
			String bidCountStr = cache.get("bidCount");
			String restOfBidCountStr = cache.get("restOfBidCount");
			// bidCount and restOfBidCount come from the cache written by setBidRuleInfo and
			// setSupQuoInfo, so both must have run on this page before commit.
			int bidCount = Integer.parseInt(bidCountStr);
			int restOfBidCount = Integer.parseInt(restOfBidCountStr);
			if (bidCount > 0 && restOfBidCount <= 0) {
				view.showMessage(ResManager.loadKDString("您的剩余次数已经用完，无法再次报价了。","QuoBidHallPlugin_14","scm-quo-formplugin",new Object[0]));
				return;
			}
			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			BigDecimal exchangerate = new BigDecimal(this.getModel().getValue("exchangerate").toString());
			int amtprecision=this.getQuoamtprecision("settamtprecision");
			String minAmountStr = cache.get("minAmount");
			
			BigDecimal minAmount = CommonUtil.getBigDecimalPro(minAmountStr);
			// The proposed amount is in the quote currency. It is truncated to the bill currency
			// precision, then converted by multiplying by the rate and truncating again. Example:
			// 99.999 at rate 7.1234 and precision 2 becomes 99.99, then 712.268766, truncated to
			// 712.26.
			BigDecimal beCommitQuo =CommonUtil.getBigDecimalPro(model.getValue("becommitquo")).setScale(amtprecision,RoundingMode.DOWN);
			//按采购单币种金额做限定
			BigDecimal quoteamount=beCommitQuo.multiply(exchangerate).setScale(amtprecision,RoundingMode.DOWN);
			// The minimum is compared against the truncated amount. A minimum of 150 rejects 149.98.
			if(minAmount.compareTo(BigDecimal.ZERO)>0 && minAmount.compareTo(quoteamount) > 0){
				view.showMessage(ResManager.loadKDString("您的报价低于最低价无法提交。","QuoBidHallPlugin_19","scm-quo-formplugin",new Object[0]));
				return;
			}
			if(quoteamount.compareTo(BigDecimal.ZERO) <= 0){
				view.showMessage(ResManager.loadKDString("您的报价低于0无法提交。","QuoBidHallPlugin_15","scm-quo-formplugin",new Object[0]));
				return;
			}
			
			BigDecimal sumTaxamount = CommonUtil.getBigDecimalPro(cache.get("sumTaxamount"));
			boolean islargebase = bidBill.getBoolean("islargebase");
			// Unless the bill allows quoting above the base, the converted amount may not exceed
			// the cached base amount; an equal amount is accepted.
			if(!islargebase && quoteamount.compareTo(sumTaxamount) > 0){
				view.showMessage(ResManager.loadKDString("您的报价高于基准报价不能提交。","QuoBidHallPlugin_16","scm-quo-formplugin",new Object[0]));
				return ;
			}
			
			DynamicObjectCollection quoEntries = bidBill.getDynamicObjectCollection("quoentry");
			DynamicObject entry = ORMUtil.newDynamicObject(quoEntries.getDynamicObjectType());
			String supplierPk = getSupplierPkByCurrentUser(bidBill);
			// A missing supplier pk is stored as 0.
			entry.set("quotesupplier", StringUtils.isEmpty(supplierPk) ? 0L : Long.parseLong(supplierPk));
			//供应商报价金额
			entry.set("quosuppamount", beCommitQuo);
			entry.set("quotedate", TimeServiceHelper.now());
			
			//供应商减价金额
			BigDecimal suppreduceamt  = sumTaxamount.divide(exchangerate,8, RoundingMode.HALF_UP).subtract(beCommitQuo).abs().setScale(amtprecision,RoundingMode.HALF_UP);
			entry.set("suppreduceamt", suppreduceamt);
			//报价金额、减价金额按采购单币种存储
			entry.set("quoteamount", quoteamount);
			// The bill-currency reduction is the absolute difference and is not rounded.
			entry.set("reduceamt", sumTaxamount.subtract(quoteamount).abs());
			
			entry.set("quocurrency", currency);
			entry.set("exchange", exchangerate);
			quoEntries.add(entry);
			// Renumbers the quote entry rows after the append. delay runs before the save so the
			// extension is stored together with the quote.
			DynamicObjectUtil.setBillEntrySeq(bidBill, QUOENTRY);
			// 延时
			delay(bidBill);
			
			//保存数据
			SaveServiceHelper.save(bidBill.getDynamicObjectType(), new Object[] { bidBill });
			setRestOfTime(bidBill);
			setSupQuoInfo(bidBill);
			setQuoInfo(bidBill);
			// Once the supplier has quoted, the quote currency is fixed, matching
			// setCurrencyAndExchange, which also locks it when an own quote exists.
			this.getView().setEnable(false,"currency");
		} else {
            view.showMessage(ResManager.loadKDString("项目已被采购方暂停/结束/终止，如有问题请与采购方沟通。","QuoBidHallPlugin_13","scm-quo-formplugin",new Object[0]));
            // The message covers both a non-bidding status and an expired deadline; the screen is
            // redisplayed from the reloaded bill.
            setRestOfTime(bidBill);
			// When time has run out on a bill still bidding or paused, it is moved to evaluating and saved.
			if(restOfTime <= 0 && (bidStatus.equals(BidStatusEnum.BIDDING.getVal()) || bidStatus.equals(BidStatusEnum.PAUSED.getVal()))){
				bidBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
				SaveServiceHelper.save(bidBill.getDataEntityType(), new Object[] { bidBill });
			}
		}
	}
	
	/*
	 * 延时
	 */
	public void delay(DynamicObject bidBill){
		//最后n分钟分钟数转换为毫秒
		long lastTime = bidBill.getLong("lasttime")*60*1000;
		//延时n分钟数转换为毫秒
		long delayTime = bidBill.getLong("delaytime")*60*1000;
		//获取过滤后的竞价单据上竟价剩余时长
		long restOfTime = SouBidHallUtil.getRestOfTime(bidBill);
		// Extends the deadline only inside the final lasttime window. With lasttime 5, delaytime 3
		// and 120,000 ms left, 120,000 < 300,000, so bidrestoftime becomes 300,000 ms. commit
		// calls this only with time left, so there a lasttime of 0 does not extend. Both pause
		// stamps get the same instant, which is the marker isRefresh watches to reload other
		// clients.
		Date currDate = TimeServiceHelper.now();
		if(restOfTime < lastTime){
			restOfTime += delayTime;
			bidBill.set("bidrestoftime", restOfTime);
			bidBill.set("pausetime", currDate);
			bidBill.set("pausestarttime", currDate);
			setRestOfTime(bidBill);
		}
	}
	
	/**
	 * Proposes the next amount: this supplier's latest quote converted to the quote currency. When
	 * that is zero or absent, it uses the bill maxamount divided by the rate and truncated;
	 * maxamount 1,000 at rate 3 and precision 2 gives 333.33. It needs exchangerate and
	 * quoamtprecision already set by setCurrencyAndExchange or propertyChanged.
	 */
	private void setQuoInfo(DynamicObject bidBill) {
		BigDecimal beCommitQuo = this.dealNewestQuoInfo(bidBill);
		if(beCommitQuo.compareTo(BigDecimal.ZERO)==0) {
			beCommitQuo = CommonUtil.getBigDecimalPro(bidBill.get("maxamount"));
			BigDecimal exchangerate = new BigDecimal(this.getModel().getValue("exchangerate").toString());
			int quoamtprecision=this.getQuoamtprecision("quoamtprecision");
			//按汇率折算为报价币种金额，以币种精度为准
			beCommitQuo=beCommitQuo.divide(exchangerate,quoamtprecision,RoundingMode.DOWN);
		}
		this.getModel().setValue("becommitquo",beCommitQuo);
	}

	/**
	 * 计算当前排名等多个金额
	 * @param bidBill
	 */
	protected BigDecimal dealNewestQuoInfo(DynamicObject bidBill) {
		// Shows the latest quote of any supplier, plus this supplier's rank and latest amount,
		// converted from the bill currency to the quote currency half-up. It returns that own
		// amount, or zero when the supplier has not quoted. The raw bill-currency latest price is
		// cached as currentamt so propertyChanged can reconvert it at a new rate.
		BigDecimal exchangerate = new BigDecimal(this.getModel().getValue("exchangerate").toString());
		int quoamtprecision=this.getQuoamtprecision("quoamtprecision");
		Map<String, BigDecimal> supQuoAmtMap = this.getSupQuoAmtMap(bidBill);
		// newestPrice is taken out before ranking so it is not ranked as a supplier;
		// getSupQuoAmtMap always adds it, as zero when there are no quotes.
		BigDecimal newestPrice=supQuoAmtMap.remove("newestPrice");
		List<Map.Entry<String, BigDecimal>> supQuoAmtList = this.rankSupQuoAmt(supQuoAmtMap);
		int rank = 1;
		IDataModel model = this.getModel();
		String supplierPk = getSupplierPkByCurrentUser(bidBill);
		BigDecimal beCommitQuo=BigDecimal.ZERO;
		BigDecimal currentamt = BigDecimal.ZERO;
		if (newestPrice != null) {
			currentamt = newestPrice.divide(exchangerate, quoamtprecision, RoundingMode.HALF_UP);
			model.setValue("currentamt", currentamt);
			this.getPageCache().put("currentamt", newestPrice.toString());
		}
		// Rank is the 1-based position in the ascending list, so the lowest latest quote ranks
		// first. It is shown only when the bill is open2; otherwise an asterisk replaces the
		// number.
		for (Map.Entry<String, BigDecimal> mapping : supQuoAmtList) {
			if (mapping.getKey().equals(supplierPk)) {
				beCommitQuo = mapping.getValue().divide(exchangerate, quoamtprecision, RoundingMode.HALF_UP);
				model.setValue("myamt", beCommitQuo);
				Label myorderLabel = this.getControl("myorder");
				boolean open2 = bidBill.getBoolean("open2");
				if (open2) {
					myorderLabel.setText(MessageFormat.format(ResManager.loadKDString("（当前排名第{0}位）","QuoBidHallPlugin_17","scm-quo-formplugin",new Object[0]), rank));
				} else {
					myorderLabel.setText(ResManager.loadKDString("（当前排名第*位）","QuoBidHallPlugin_18","scm-quo-formplugin",new Object[0]));
				}
			}
			rank++;
		}
		return beCommitQuo;
	}

	/*
	 * 获取最新的币种和汇率
	 */
	private void setCurrencyAndExchange(DynamicObject quoBidBill) {
		// Uses the currency and rate of the first quoentry row, in entry order, that belongs to
		// this supplier, and locks the currency field. Otherwise it falls back to the bill
		// currency at rate 1. A null or zero rate is replaced by 1 so later divisions by
		// exchangerate cannot divide by zero. The chosen currency's precision is cached as
		// quoamtprecision.
		DynamicObject currency = null;
		BigDecimal exchangerate = BigDecimal.ONE;
		DynamicObjectCollection quoCols = quoBidBill.getDynamicObjectCollection("quoentry");
		String supplierPk = getSupplierPkByCurrentUser(quoBidBill);
		for (DynamicObject quoCol : quoCols) {
			Object quoSupObj =quoCol.get("quotesupplier");
        	Object quoSupplierPk =null;
        	if(quoSupObj instanceof DynamicObject) {
        		quoSupplierPk=((DynamicObject)quoSupObj).getPkValue();
        	}else {
        		quoSupplierPk=quoSupObj;
        	}
            if ((supplierPk!=null)&&(quoSupplierPk!=null)&&(quoSupplierPk.toString().equals(supplierPk))) {
            	currency = quoCol.getDynamicObject("quocurrency");
    			exchangerate = quoCol.getBigDecimal("exchange");
    			this.getView().setEnable(false,"currency");
            	break;
            }
		}
		if(currency==null) {
			currency = quoBidBill.getDynamicObject("curr");
		}
		if(currency!=null) {
			this.getPageCache().put("quoamtprecision", currency.getInt("amtprecision")+"");
		}
		if(exchangerate == null || exchangerate.compareTo(BigDecimal.ZERO)==0) {
			exchangerate= BigDecimal.ONE;
		}
		if(currency!=null) {
			this.getModel().setValue("currency", currency.getPkValue());
		}
		this.getModel().setValue("exchangerate", exchangerate);
	}

	/*
	 * 获取供应商的最新报价汇总
	 */
	private Map<String, BigDecimal> getSupQuoAmtMap(DynamicObject bidBill) {
		// Builds a map from supplier pk to the bill-currency amount of that supplier's latest
		// quote by quotedate; on equal dates the earlier row wins because after is strict. When a
		// later quote replaces an earlier one, the supplier is removed and re-put, moving it to
		// the end of the insertion order, which decides ties in the stable ranking sort. The pk
		// must be a Long; a null pk is keyed as the string null.
		DynamicObjectCollection quoCols = bidBill.getDynamicObjectCollection("quoentry");
		Map<String, BigDecimal> supQuoAmtMap = new LinkedHashMap<String, BigDecimal>();
		Map<String, Date> quoteDateMap = new HashMap<String, Date>();
		//投标金额
		BigDecimal newQuoAmt = BigDecimal.ZERO;
		//投标日期
		Date newQuoteDate = new Date();
		Date newestDate = null;
		BigDecimal newestPrice = BigDecimal.ZERO;
		for (DynamicObject quoCol : quoCols) {
			Object quoSupObj =quoCol.get("quotesupplier");
        	Long quoSupplierPk =null;
        	if(quoSupObj instanceof DynamicObject) {
        		quoSupplierPk=(Long)((DynamicObject)quoSupObj).getPkValue();
        	}else {
        		quoSupplierPk=(Long)quoSupObj;
        	}
			newQuoteDate = quoCol.getDate("quotedate");
			newQuoAmt = quoCol.getBigDecimal("quoteamount");
			// newestDate is set from the first row only, and each later row dated after that first
			// row overwrites newestPrice. The result is therefore the amount of the last such row
			// in entry order: rows dated 10:00 (100), 10:05 (90) and 10:02 (95) give 95.
			if(newestDate == null){
				newestDate = newQuoteDate;
				newestPrice = newQuoAmt;
			}else if(newestDate.compareTo(newQuoteDate) < 0){
				newestPrice = newQuoAmt;
			}
			
			Date supNewQuoDate = quoteDateMap.get(String.valueOf(quoSupplierPk));
			if (supNewQuoDate == null) {
				quoteDateMap.put(String.valueOf(quoSupplierPk), newQuoteDate);
				supQuoAmtMap.put(String.valueOf(quoSupplierPk), newQuoAmt);
			} else if (newQuoteDate.after(supNewQuoDate)) {
				quoteDateMap.put(String.valueOf(quoSupplierPk), newQuoteDate);
				supQuoAmtMap.remove(String.valueOf(quoSupplierPk));
				supQuoAmtMap.put(String.valueOf(quoSupplierPk), newQuoAmt);
			}
		}
		supQuoAmtMap.put("newestPrice", newestPrice);
		return supQuoAmtMap;
	}
	/*
	 * 排名
	 */
	private List<Map.Entry<String, BigDecimal>> rankSupQuoAmt(Map<String, BigDecimal> supQuoAmtMap) {
		// Sorts by amount ascending; Collections.sort is stable, so equal amounts keep the
		// insertion order of the map.
		List<Map.Entry<String, BigDecimal>> supQuoAmtList = new ArrayList<Map.Entry<String, BigDecimal>>(
				supQuoAmtMap.entrySet());
		Collections.sort(supQuoAmtList, new Comparator<Map.Entry<String, BigDecimal>>() {
			@Override
			public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});
		return supQuoAmtList;
	}
	/*
	 * 刷新
	 */
	private void refresh() {
		// Same reload as the polling path, but it also rebuilds the own-quote list and the
		// proposed amount. setBidStatus runs before setRestOfTime so an expired bill ends with its
		// buttons disabled.
		DynamicObject bidBill = getQuoBidBill();
		
		if(null!=bidBill){
			setBidStatus(bidBill);
			setRestOfTime(bidBill);
			setSupQuoInfo(bidBill);
			setQuoInfo(bidBill);
		}
	}
	 /**
	  * Only the currency field is handled. Choosing the bill currency resets the rate to 1 and
	  * recomputes the proposed amount from the reloaded bill. Any other currency gets a rate from
	  * the cached bill currency to the chosen one for the company of the purchase org; null or
	  * zero becomes 1. If no company is found, the rate field keeps its old value while the local
	  * rate used below stays 1.
	  */
	 @Override
	 public void propertyChanged(PropertyChangedArgs e) {
	        String fieldKey = e.getProperty().getName();
	        if("currency".equals(fieldKey)){
	        	Long settCurrency = Long.valueOf(this.getPageCache().get("settCurrency"));// 缓存的采购单币种
	        	IDataModel model = this.getModel();
	    		DynamicObject  currency = (DynamicObject)model.getValue("currency");
	    		if(currency!=null) {
	    			 setCurrency(currency) ;
	    		}
	    		
				int quoamtprecision = 0;
				if (currency != null) {
					this.getPageCache().put("quoamtprecision", currency.getInt("amtprecision") + "");
					quoamtprecision = currency.getInt("amtprecision");
				}
	    		if(currency!=null && settCurrency.toString().equals(currency.getPkValue().toString())){
	    			model.setValue("exchangerate", BigDecimal.ONE);
	    			// 报价信息 每种币种都会变
		        	DynamicObject quoBidBill = getQuoBidBill();
		        	if(quoBidBill!=null) {
		        		setQuoInfo(quoBidBill);
		        	}
		        	return ;
	    		}
	    			Long purorgpk =Long.valueOf(this.getPageCache().get("purorg"));
	    			if(currency!=null) {
	    				BigDecimal exchange = BigDecimal.ONE;
						Map<String, Object> result = OrgUnitServiceHelper.getCompanyByOrg(purorgpk);
						if (!result.isEmpty()) {
							exchange = ExchangeHelper.getExChangeRateByOrg(settCurrency,
									Long.valueOf(currency.getPkValue().toString()),
									Long.valueOf(result.get("id").toString()));
							if (exchange == null || exchange.compareTo(BigDecimal.ZERO) == 0) {
								exchange = BigDecimal.ONE;
							}
							model.setValue("exchangerate", exchange);
						}
						// The proposed amount is reset only when this supplier has no quote (myamt
						// zero): cached maxamount 1,000 at rate 6.5 and precision 2 gives 153.84,
						// truncated. The latest-quote display is reconverted half-up from the
						// cached bill-currency price; the own amount and rank are not recomputed
						// here.
						Object amountValue = model.getValue("myamt");
						if(amountValue!=null) {
							BigDecimal myamt = new BigDecimal(amountValue.toString());
							if (myamt.compareTo(BigDecimal.ZERO) == 0) {
								quoamtprecision = currency.getInt("amtprecision");
								BigDecimal beCommitQuo = new BigDecimal(this.getPageCache().get("maxamount"));
								beCommitQuo = beCommitQuo.divide(exchange, quoamtprecision, RoundingMode.DOWN);
								model.setValue("becommitquo", beCommitQuo);
							}
						}
						amountValue = this.getPageCache().get("currentamt");
						if(amountValue!=null) {
							BigDecimal currentamt = new BigDecimal(amountValue.toString());
							if (currentamt.compareTo(BigDecimal.ZERO) != 0) {
								currentamt = currentamt.divide(exchange, quoamtprecision, RoundingMode.HALF_UP);
								model.setValue("currentamt", currentamt);
							}
						}
	    			}
	        }
	       

	 }
	/**
	 * 
	 * 设置自动刷新时间
	 */
	protected void setAutoRefreshTime(int second) {
		// Called with 1 from afterCreateNewData; onCountDownEnd re-arms the same control each time
		// it ends.
		CountDown autorefresh_cd = this.getControl("autorefresh_cd");
		autorefresh_cd.setDuration(second);
	}
	 /**
	  * 设置报价币种符号，未设置显示符号时从币种资料中读取
	  * @param currency
	  */
	 protected void setCurrency(DynamicObject currency) {
		 // Uses the currency's own sign when isshowsign is set; otherwise the sign is read from
		 // the bd_currency record with the same pk through the cached loader. Both labels must
		 // exist on the form.
		 Label newquotecurrsign = this.getControl("newquotecurrsign");
		 Label mynewquotecurrsign = this.getControl("mynewquotecurrsign");
		 if(currency.getBoolean("isshowsign")) {
			 newquotecurrsign.setText(currency.getString("sign"));
			 mynewquotecurrsign.setText(currency.getString("sign"));
		 }else {
			 DynamicObject bdCurrency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(),EntityMetadataCache.getDataEntityType("bd_currency"));
			 newquotecurrsign.setText(bdCurrency.getString("sign"));
			 mynewquotecurrsign.setText(bdCurrency.getString("sign"));
		 }
		 
	 }
}
