/*
 * Backs a supplier-side bid hall page. It loads a bid bill by the id passed in the form's custom
 * parameters and copies its rules, currency and state into labels, model fields and the page
 * cache. It also turns add/reduce clicks on the current quote grid into price steps and reacts to
 * successful commit and refresh operations. bindData sets the currency, exchange rate and rule
 * values, and addOrReducePrice later reads them back from the cache and model, so a bill must be
 * bound before any price step. Subclasses supply the commit, price-step and per-row quote logic;
 * the response map built by setSupQuoInfo is passed straight into setCurrQuoInfo.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.constant.CalConstant;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.plugin.AbstractBidHall;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SouBidHallUtil;

public abstract class AbstractQuoBidHall extends AbstractBidHall implements CellClickListener {
	/**
	 * 行项目分录
	 */
	protected static final String ENTRYENTITY = "entryentity";
	/**
	 * 投标应答
	 */
	protected static final String SUPQUOENTRY = "supquoentry";
	/**
	 * 历史应答
	 */
	protected static final String QUOENTRY = "quoentry";
	/**
	 * 加价
	 */
	protected static final String ADD = "add";
	/**
	 * 减价
	 */
	protected static final String REDUCE = "reduce";
	/**
	 * 投标
	 */
	protected static final String COMMIT = "commit";
	/**
	 * 刷新
	 */
	protected static final String REFRESH = "refresh";

	@Override
	public void registerListener(EventObject e) {

		// Registering here is what makes cellClick below receive clicks from the current quote
		// grid.
		EntryGrid currquoentity = this.getView().getControl("currquoentity");
		currquoentity.addCellClickListener(this);
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {

	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		String key = cellClickEvent.getFieldKey();
		// Only the add and reduce columns react, and only while the status stored in the model by
		// changeBtnEnable is the bidding value.
		if (ADD.equals(key) || REDUCE.equals(key)) {
			Object bidstatusval = this.getModel().getValue("bidstatusval");
			if (BidStatusEnum.BIDDING.getVal().equals(bidstatusval)) {

				int index = cellClickEvent.getRow();

				// A negative row means no entry row was clicked, so there is no line whose price
				// could change.
				if (index < 0) {
					return;
				}
				this.setQuotePriceInfo(key, index);
			}
		}
	}

	protected void bindData(final DynamicObject quoBidBill) {
		// With no bill nothing on the page is touched, so the previous values stay on screen.
		if (Objects.isNull(quoBidBill)) {
			return;
		}
		// 设置标题
		this.setTitle(quoBidBill);
		// 设置剩余时间
		this.setRestOfTime(quoBidBill);
		// 设置币别，汇率
		this.setCurrencyAndExchange(quoBidBill);
		// 规则描述
		this.setBidRuleInfo(quoBidBill);
		// 设置投标应答
		Map<String, Object> resultMap = this.setSupQuoInfo(quoBidBill);
		// 设置每行项目
		this.setCurrQuoInfo(quoBidBill, resultMap);
	}

	/**
	 * The returned map is passed unchanged as the second argument of setCurrQuoInfo, so the two
	 * implementations must agree on its keys.
	 */
	protected abstract Map<String, Object> setSupQuoInfo(final DynamicObject quoBidBill);

	protected abstract void setCurrQuoInfo(final DynamicObject quoBidBill,Map<String, Object> priceMap);

	@Override
	protected void setBidRuleInfo(final DynamicObject quoBidBill) {
		// The base rule text and the delay rule are refreshed on every bind; the steps after the
		// opendate check are not.
		super.setBidRuleInfo(quoBidBill);
		IFormView view = this.getView();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// 有报价最后几分钟（倒计时）
		int lastTime = quoBidBill.getInt("lasttime");
		// 延时几分钟
		int delayTime = quoBidBill.getInt("delaytime");
		// 判断是否显示有报价最后分钟
		this.setDelayRuleInfo(lastTime, delayTime);
		// 开启时间
		Date openDate = dataEntity.getDate("opendate");
		// Once the model holds an open date, every later bind returns here. The labels and the
		// cached reduce type, step, bid count, ceiling and minimum therefore keep the values from
		// the first load that had an open date.
		if (openDate != null) {
			return;
		}
		openDate = quoBidBill.getDate("opendate");
		this.getModel().setValue("opendate", openDate);
		// 竞价时长
		int bidTime = quoBidBill.getInt("bidtime");
		Label bidtimeLabel = view.getControl("bidtime");
		bidtimeLabel.setText(MessageFormat
				.format(ResManager.loadKDString("{0}分钟", "QuoBidHallPlugin_2", "scm-quo-formplugin", new Object[0]), bidTime));
		// 拦标价
		String sumTaxamount = String.valueOf(quoBidBill.get("sumtaxamount"));
		this.getModel().setValue("sumtaxamount", sumTaxamount);
		// 降价类型
		Label reducetypeLabel = view.getControl("reducetype");
		String reduceType = quoBidBill.getString("reducetype");
		DynamicObject curr = quoBidBill.getDynamicObject("curr");
		// Without a currency the amount label shows empty brackets and the model's curr field is
		// left as it was.
		String sign = "";
		if (curr!=null){
			sign = curr.getString("sign");
			this.getModel().setValue("curr",curr.getPkValue());
		}
		// A marks a percentage step and B a fixed amount; any other value leaves the label text
		// unchanged.
		if ("A".equals(reduceType)) {
			reducetypeLabel.setText(ResManager.loadKDString("按比例(%)", "QuoBidHallPlugin_4", "scm-quo-formplugin", new Object[0]));
		} else if ("B".equals(reduceType)) {
		     reducetypeLabel.setText(
                                     MessageFormat.format(ResManager.loadKDString("按金额({0})", "QuoBidHallPlugin_5", "scm-quo-formplugin", new Object[0]),
                                                          sign));
		}
		// 降价金额
		String reducePct = String.valueOf(quoBidBill.get("reducepct"));
		this.getModel().setValue("reducepct", reducePct);
		// 投标次数限制
		Label bidcountLabel = view.getControl("bidcount");
		int bidCount = quoBidBill.getInt("bidcount");
		// Zero or a negative count is shown as unlimited.
		if (bidCount > 0) {
			bidcountLabel.setText(
					MessageFormat.format(ResManager.loadKDString("{0}次", "QuoBidHallPlugin_6", "scm-quo-formplugin", new Object[0]), bidCount));
		} else {
			bidcountLabel.setText(ResManager.loadKDString("不限", "QuoBidHallPlugin_7", "scm-quo-formplugin", new Object[0]));
		}
		// 最低报价
		String minamount = String.valueOf(quoBidBill.get("minamount"));
		// The model gets the raw value, while the cache below stores its string form.
		this.getModel().setValue("minamount", quoBidBill.get("minamount"));

		// 是否排名公开
		Label open2Label = view.getControl("open2");
		boolean isOpen = quoBidBill.getBoolean("open2");
		if (isOpen) {
			open2Label.setText(ResManager.loadKDString("公开排名", "QuoBidHallPlugin_9", "scm-quo-formplugin", new Object[0]));
		} else {
			open2Label.setText(ResManager.loadKDString("不公开排名", "QuoBidHallPlugin_10", "scm-quo-formplugin", new Object[0]));
		}
		// 报价方式
		Label quoteMode = view.getControl("quotemode");
		if ("1".equals(quoBidBill.getString("quotemode"))) {
			quoteMode.setText(ResManager.loadKDString("按总额", "AbstractQuoBidHall_2", "scm-quo-formplugin", new Object[0]));
		} else {
			quoteMode.setText(ResManager.loadKDString("按行项目", "AbstractQuoBidHall_3", "scm-quo-formplugin", new Object[0]));
		}

		// 追加说明
		Label addRemark = view.getControl("addremark");
		addRemark.setText(quoBidBill.getString("addremark"));
		// 报价类型
		Label taxTypeLbl = view.getControl("taxtype");
		String taxType = quoBidBill.getString("taxtype");
		// A tax type matching none of the three enum values leaves the label unchanged.
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
			taxTypeLbl.setText(TaxTypeEnum.TAXSEXPRICE_INTAX.getName());
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
			taxTypeLbl.setText(TaxTypeEnum.TAXSEXPRICE_EXTAX.getName());
		} else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
			taxTypeLbl.setText(TaxTypeEnum.TAXSINPRICE_INTAX.getName());
		}

		// 缓存降价类型：A 按比例 B降价金额
		// 报价幅度1
		IPageCache cache = this.getPageCache();
		// addOrReducePrice reads reduceType and reducePct back from these cache keys when it
		// computes a price step.
		cache.put("reduceType", reduceType);
		// 报价幅度2
		cache.put("reducePct", reducePct);
		// 报价次数
		cache.put("bidCount", String.valueOf(bidCount));
		// 拦标价
		cache.put("sumTaxamount", sumTaxamount);
		// 最低报价
		cache.put("minAmount", minamount);
	}

	protected void setDelayRuleInfo(final int lasttime, final int delaytime) {
		IFormView view = this.getView();
		// For example, lasttime 5 and delaytime 3 fill the text with 5 and 3 and show the delay
		// panel; 0 or less hides the panel.
		if (lasttime > 0) {
			Label lasttimeLabel = view.getControl("lasttime");
			lasttimeLabel.setText(MessageFormat.format(
                                                       ResManager.loadKDString("倒计时{0}分钟内有报价，延时{1}分钟", "AbstractQuoBidHall_1",
                                                                               "scm-quo-formplugin", new Object[0]),
                                                       lasttime, delaytime));
			view.setVisible(Boolean.TRUE, "delayflexpanelap1");
		} else {
			view.setVisible(Boolean.FALSE, "delayflexpanelap1");
		}
	}

	private void setTitle(final DynamicObject quoBidBill) {
		IFormView view = this.getView();
		DynamicObject org = quoBidBill.getDynamicObject("org");
		String name = quoBidBill.getString("name");
		Label titleLabel = view.getControl("title");
		StringBuilder titleSb = new StringBuilder();
		// The title reads as name, organisation, then the supplier name. When no supplier matches,
		// the name is left out but the closing bracket is still added.
		titleSb.append(MessageFormat.format(ResManager.loadKDString("{0}(发起方：{1}--供应商：", "QuoBidHallPlugin_0", "scm-quo-formplugin", new Object[0]), name,
				org.getString("name")));
		DynamicObject supplier = getSupplierByCurrentUser(quoBidBill);
		if (supplier != null) {
			titleSb.append(supplier.getString("name"));
		}
		titleSb.append(')');
		titleLabel.setText(titleSb.toString());
	}

	/**
	 * 获取该用户所属的供应商
	 */
	protected DynamicObject getSupplierByCurrentUser(final DynamicObject quoBidBill) {

		// Returns the supplier of the first response row that has an enrollment and whose supplier
		// id is among the current user's suppliers, or null when no row qualifies.
		List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
		DynamicObjectCollection cols = quoBidBill.getDynamicObjectCollection("supquoentry");
		for (DynamicObject col : cols) {
			DynamicObject supEnroll = col.getDynamicObject("supenroll");
			DynamicObject entrysupplier = col.getDynamicObject("entrysupplier");
			if (supEnroll != null && suppliers != null && entrysupplier != null
					&& suppliers.contains(Long.parseLong(entrysupplier.getPkValue().toString()))) {
				return entrysupplier;
			}
		}
		return null;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);

		String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();

		// 操作未成功时不处理
		if (event.getOperationResult() == null || !event.getOperationResult().isSuccess()) {
			return;
		}

		switch (operateKey) {
			case COMMIT:
				this.commit();
				break;
			case REFRESH:
				// Passing null with force set makes refresh ask needFresh for a freshly loaded
				// bill.
				this.refresh(null, true);
				break;
			default:
				break;
		}
	}

	protected abstract void commit();

	/**
	 * 剩余时间小于最后几分钟，延时
	 */
	protected void delay(final DynamicObject quoBidBill) {

		// Minutes become milliseconds, so lasttime 5 gives 300000. With 120000 ms left and
		// delaytime 3, the rest time becomes 120000 + 180000 = 300000.
		long lastTime = quoBidBill.getLong("lasttime") * 60l * 1000l;
		long delayTime = quoBidBill.getLong("delaytime") * 60l * 1000l;
		long restOfTime = SouBidHallUtil.getRestOfTime(quoBidBill);
		Date currDate = TimeServiceHelper.now();
		if (restOfTime < lastTime) {
			restOfTime += delayTime;
			// 几分钟之内有报价，延时的情况。
			quoBidBill.set("bidrestoftime", restOfTime);
			quoBidBill.set("pausetime", currDate);
			quoBidBill.set("pausestarttime", currDate);
		}
	}

	protected void refresh(DynamicObject quoBidBill, boolean force) {

		if (Objects.isNull(quoBidBill)) {
			// needFresh may also return null, and in that case nothing is bound.
			quoBidBill = this.needFresh(force);
		}
		if (Objects.nonNull(quoBidBill)) {
			this.bindData(quoBidBill);
		}
	}

	protected void changeBtnEnable(DynamicObject quoBidBill, AbstractBidHall plugin) {

		// 根据竞价状态，显示面板控件 bidding 竞价中 evaluating 评标中 endbidding 竞价结束

		String bidStatus = quoBidBill.getString("bidstatus");
		boolean isfreequote = quoBidBill.getBoolean("isfreequote");
		IFormView view = this.getView();
		IDataModel model = this.getModel();

		Label bidStatusLbl = this.getView().getControl("bidstatus");
		bidStatusLbl.setText(MessageFormat.format(ResManager.loadKDString("当前状态：{0}", "QuoBidHallPlugin_1", "scm-quo-formplugin", new Object[0]),
				BidStatusEnum.fromVal(bidStatus).getName()));
		model.setValue("bidstatusval", bidStatus);
		model.setValue("isfreequote", isfreequote);

		long restOfTime = SouBidHallUtil.getRestOfTime(quoBidBill);

		// The commit button is enabled only while the bill is bidding and time remains. Entry rows
		// are toggled only for the line-item plugin.
		if (bidStatus.equals(BidStatusEnum.BIDDING.getVal()) && restOfTime > 0l) {
			// 显示报价
			view.setEnable(Boolean.TRUE, "tblcommit");
			if (plugin instanceof QuoBidHallByEntryPlugin) {
				this.enableOrDisableEntry(model, isfreequote, Boolean.TRUE);
			}
		} else {
			// When bidding time has run out, the in-memory bill is marked as evaluating. The local
			// bidStatus still holds bidding, though, so the status label and the attachment check
			// below behave as for bidding.
			if (bidStatus.equals(BidStatusEnum.BIDDING.getVal()) && restOfTime <= 0l) {
				quoBidBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
			}
			view.setEnable(Boolean.FALSE, "tblcommit");
			if (plugin instanceof QuoBidHallByEntryPlugin) {
				this.enableOrDisableEntry(model, isfreequote, Boolean.FALSE);
			}

		}

		// 竞价中或评标中可上传附件
		if (bidStatus.equals(BidStatusEnum.BIDDING.getVal()) || bidStatus.equals(BidStatusEnum.EVALUATING.getVal())) {
			// 可上传投标附件
			view.setEnable(Boolean.TRUE, "tblattach");
		} else {
			// 不可上传投标附件
			view.setEnable(Boolean.FALSE, "tblattach");
		}
	}

	protected void enableOrDisableEntry(IDataModel model, boolean isfreequote, Boolean enable) {
		DynamicObjectCollection currquoentity = model.getEntryEntity("currquoentity");
		IFormView view = this.getView();
		// 非免报价：true 可报价。false 不可报价
		// 免报价：true 启用。false 禁用
		if (enable) {
			// An enable request becomes isfreequote, so enable TRUE with isfreequote false
			// disables the rows, and a disable request stays disabled.
			enable = isfreequote;
		}
		for (int i = 0; i < currquoentity.size(); i++) {
			// Each row's quote price and its add and reduce cells are switched together.
			view.setEnable(enable, i, "quoteprice", "add", "reduce");
		}
	}




	protected DynamicObject getSouBidBill() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		Object bidBillIdObj = param.get("bidBillId"); // 竞价单Id
		// The id must come from the page's custom parameters; without it, or when no bill matches,
		// a business exception stops loading.
		if (bidBillIdObj == null) {
			throw new KDBizException(ResManager.loadKDString("获取竞价单据信息失败。", "QuoBidHallPlugin_24", "scm-quo-formplugin", new Object[0]));
		}
		// The parameter is read through its string form, so it can be passed as a number or as a
		// numeric string.
		long bidBillIdLong = Long.parseLong(bidBillIdObj.toString());

		String selectFields = getSelectFields();
		// 加载币别符号和金额精度
		selectFields += ",curr.sign,curr.amtprecision";

		DynamicObject bidBill = BusinessDataServiceHelper.loadSingle("quo_bidbill", selectFields,
				new QFilter[] { new QFilter("id", "=", bidBillIdLong) });
		if (bidBill == null) {
			throw new KDBizException(ResManager.loadKDString("获取竞价单据信息失败。", "QuoBidHallPlugin_24", "scm-quo-formplugin", new Object[0]));
		}
		return bidBill;
	}

	protected String getSelectFields() {
		// Header fields are followed by the fields of both the response entry and the history
		// entry, which later steps read.
		String selectFields = DynamicObjectUtil.getSelectfields("quo_bidbill", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", "supquoentry", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "quo_bidbill", "quoentry", false);
		return selectFields;
	}

	/**
	* 缓存并获取当前登录人的供应商
	* @param quoBidBill 竞价单
	* @return 供应商id
	*/
	protected String getSupplierPkByCurrentUser(final DynamicObject quoBidBill) {
		IPageCache cache = this.getPageCache();
		// A found supplier id is cached for the page's life; a null result is not cached, so the
		// lookup runs again on the next call.
		String supplierPk = cache.get("supplierPk");
		if (supplierPk != null) {
			return supplierPk;
		}
		DynamicObject supplier = getSupplierByCurrentUser(quoBidBill);
		if (supplier != null) {
			supplierPk = supplier.getPkValue().toString();
			cache.put("supplierPk", supplierPk);
		}
		return supplierPk;
	}
	/**
	 * 设置币别，汇率
	 */
	protected void setCurrencyAndExchange(final DynamicObject quoBidBill) {

		DynamicObject currency = null;
		BigDecimal exchangerate = BigDecimal.ONE;

		// 尝试获取在投标中报价时选的币别和汇率
		DynamicObjectCollection quoCols = quoBidBill.getDynamicObjectCollection("quoentry");
		String supplierPk = getSupplierPkByCurrentUser(quoBidBill);
		// The first history row quoted by the current supplier wins: its currency and rate are
		// used and the currency field is locked.
		for (DynamicObject quoCol : quoCols) {
			Object quoSupObj = quoCol.get("quotesupplier");
			Object quoSupplierPk = null;
			// quotesupplier may hold a loaded object or a bare key, and the two are compared as
			// strings.
			if (quoSupObj instanceof DynamicObject) {
				quoSupplierPk = ((DynamicObject) quoSupObj).getPkValue();
			} else {
				quoSupplierPk = quoSupObj;
			}
			if (supplierPk != null && quoSupplierPk != null && quoSupplierPk.toString().equals(supplierPk)) {
				currency = quoCol.getDynamicObject("quocurrency");
				exchangerate = quoCol.getBigDecimal("exchange");
				this.getView().setEnable(false,"currency");
				break;
			}
		}
		// 没取到币别，取单据上币别
		if (currency == null) {
			currency = quoBidBill.getDynamicObject("curr");
		}
		if (currency!=null) {
			// 缓存金额精度和单价精度
			this.getPageCache().put("quoamtprecision", currency.getInt("amtprecision") + "");
			this.getPageCache().put("priceprecision", currency.getInt("priceprecision") + "");
		}
		// 没取到汇率，默认汇率为1
		if (exchangerate == null || exchangerate.compareTo(BigDecimal.ZERO) == 0) {
			exchangerate = BigDecimal.ONE;
		}
		if (currency!=null) {
			this.getModel().setValue("quocurrency", currency.getPkValue());
		}
		this.getModel().setValue("exchangerate", exchangerate);
	}

	/**
	 * 从页面缓存获取精度
	 * @param precision 精度缓存键
	 * @return 精度，无缓存时为0
	 */
	protected int getQuoamtprecision(String precision) {
		// When the key was never cached, the result is 0, so the step is rounded to whole units.
		int quoamtprecision = 0;
		String quoamtprecisionstr = this.getPageCache().get(precision);
		if (quoamtprecisionstr != null) {
			quoamtprecision = Integer.parseInt(quoamtprecisionstr);
		}
		return quoamtprecision;
	}

	/**
	 * 设置报价单价
	 * @param key 加减价绑定的key
	 * @param index 修改行
	 */
	protected abstract void setQuotePriceInfo(String key,int index);

	/**
	 * 加减价后报价
	 * @return 加减价后报价
	 */
	protected BigDecimal addOrReducePrice(String type,BigDecimal basePrice,BigDecimal beCommitQuo) {
		/*
		按比例：步长 = 基准值 x 报价幅度 / 100
		按金额：步长 = 报价幅度
		*/
		if(basePrice == null || beCommitQuo == null) {
			// Without a base or a current price, the current price is returned unchanged.
			return beCommitQuo;
		}

		IPageCache cache = this.getPageCache();
		String reduceType = cache.get("reduceType");
		String reducePct = cache.get("reducePct");
		// The rate is read from the model field that setCurrencyAndExchange filled.
		BigDecimal exchangeRate = new BigDecimal(this.getModel().getValue("exchangerate")
				.toString());
		int priceprecision = getQuoamtprecision("priceprecision");
		BigDecimal reduceAmt = BigDecimal.ZERO;
		// With type A, base 200 and step 5, the step is 200 × 5 / 100 = 10; with type B, the step
		// is simply 5.
		if ("A".equals(reduceType)) {
			reduceAmt = basePrice.multiply(CommonUtil.getBigDecimalPro(reducePct)
					.divide(CalConstant.BIGDECIMAL_ONEHUNDRED));
		} else if ("B".equals(reduceType)) {
			reduceAmt = CommonUtil.getBigDecimalPro(reducePct);
		}

		/* 如果是外币报价，则先把步长转化为外币，单价精度四舍五入 */
		reduceAmt = reduceAmt.divide(exchangeRate,priceprecision,RoundingMode.HALF_UP);

		// ADD on 100 with step 1.54 gives 101.54 and REDUCE gives 98.46; any other type returns
		// the price unchanged.
		if (type.equals(ADD)) {
			beCommitQuo = beCommitQuo.add(reduceAmt);
		} else if(type.equals(REDUCE)) {
			beCommitQuo = beCommitQuo.subtract(reduceAmt);
		}
		return beCommitQuo;
	}
}
