/*
 * Exports the material entry rows of a quotation form to Excel and imports them back, building on
 * a shared bill import base class. On export, setColumn appends entry ID and model-number columns
 * and prunes the rest, setExcelHeader builds titles and marks required columns, and getRowVal
 * renders each cell as text. On import, groupEntryData keys the latest-turn rows by the unique
 * column values, getVal converts each cell by property type and collects errors in msg, and
 * afterImport reruns the currency calculation row by row. Tax type "2" imports price and derives
 * taxprice; any other tax type imports taxprice and derives price. Scales and required fields are
 * cached in fields for the life of the instance.
 */
package kd.scm.quo.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.datahandle.AbstractBillImportEdit;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.common.util.excel.ExcelDataEntity;

public class QuoQuoteImportEdit extends AbstractBillImportEdit {
	
	private static final Log log = LogFactory.getLog(QuoQuoteImportEdit.class);
	
    /**
     * Every grid, model and header lookup in this class goes through this entry key.
     */
    public String getEntryKey() {
		return "materialentry";
	}
	
    /**
     * Returns the model value for one imported cell and appends any problem to msg. A null return
     * means the column is skipped or blank; the caller is expected to inspect msg for errors.
     */
    protected Object getVal(String column, int index, Object val, StringBuilder msg) {
		// The list is queried from the import template on every call, so the removals below change
		// only this local copy. With no template configured the list is empty and every column
		// returns null.
		List<String> proList = getIsImportPros();
		IDataModel model = getModel();
		String taxType = model.getDataEntity().getString("taxtype");
		// Only the price field matching the tax type is imported: type "2" keeps price, any other
		// type keeps taxprice. afterImport later recalculates the other field from it.
		if("2".equals(taxType)) {
			proList.remove("taxprice");
		}else {
			proList.remove("price");
		}
		
		String supCurrType = model.getDataEntity().getString("supcurrtype");
		// A supcurrtype of "1" keeps quotecurr out of the import.
		if("1".equals(supCurrType)) {
			proList.remove("quotecurr");
		}
		
		if(!proList.contains(column)) {
			//过滤掉不可导入的属性
			return null;
		}

		boolean isBd = false;
		Object returnVal = val;
		IDataEntityProperty pro = findPro(column);
		if(pro instanceof BasedataProp) {
			isBd = true;
			if(pro instanceof AssistantProp) {
				//辅助资料基础资料的处理
				Map<String, String> assistantMap = (Map<String, String>) this.assistantProMap.get(column);
				// Assistant data columns need an entry in assistantProMap that gives the assistant
				// type and key; without one the cell is skipped.
				if(null == assistantMap) {
					return null;
				}
				if(StringUtils.isEmpty(String.valueOf(val))) {
					returnVal = null;
				}else {
					String assistantType = assistantMap.get("assistant_type");
					String assistantKey = assistantMap.get("assistant_key");
					// The assistant type must be numeric text, because a non-numeric value makes
					// parseLong throw here.
					returnVal = getAssistantBdVal(column, assistantKey, Long.parseLong(assistantType), val);
				}
			}else {
				String bdKey = (String)this.bdProMap.get(column);
				if(null == bdKey) {
					return null;
				}
				if(StringUtils.isEmpty(String.valueOf(val))) {
					returnVal = null;
				}else {
					returnVal = getBdVal(column, bdKey, val);
				}
			}
			
			// The lookups in this class return 0L when nothing matches, so "0" means the typed
			// value was not found; the message shows the raw cell value.
			if("0".equals(String.valueOf(returnVal))) {
				msg.append(String.format(ResManager.loadKDString("属性“%1$s”系统中没有值为'%2$s'的基础资料", "QuoQuoteImportEdit_0", "scm-quo-formplugin", new Object[0]), pro.getDisplayName(), val));
				msg.append('\n');
			}
		}else if(pro instanceof BooleanProp) {
			//布尔类型的处理
			if(ResManager.loadKDString("是", "QuoQuoteImportEdit_1", "scm-quo-formplugin", new Object[0]).equals(String.valueOf(val))) {
				returnVal = true;
			}else if(ResManager.loadKDString("否", "QuoQuoteImportEdit_2", "scm-quo-formplugin", new Object[0]).equals(String.valueOf(val))) {
				returnVal = false;
			}else {
				msg.append(String.format(ResManager.loadKDString("属性“%1$s”是布尔类型，只能输入是或者否", "QuoQuoteImportEdit_3", "scm-quo-formplugin", new Object[0]), pro.getDisplayName()));
				msg.append('\n');
			}
		}else if(pro instanceof DecimalProp) {
			// Blank or null decimal cells become "0", so a decimal column never returns null and
			// never reaches the required-field check below.
			String decimalValStr = (val != null && String.valueOf(val).trim().length() > 0) ? String.valueOf(val) : "0";
		 
			try {
				BigDecimal decimalVal = new BigDecimal(decimalValStr);
				if(pro instanceof PriceProp) {
					if(decimalVal.compareTo(BigDecimal.ZERO) < 0) {
						msg.append(String.format(ResManager.loadKDString("属性“%1$s”不能为负数", "QuoQuoteImportEdit_4", "scm-quo-formplugin", new Object[0]), pro.getDisplayName()));
						msg.append('\n');
					}else {
						//小数位数
						int priceprecision = getScale(null, column, index);
		        		// Example with a scale of 2: "12.3450" splits to "3450", which is non-zero
		        		// and four digits long, so an error is added. "12.00" passes because its
		        		// fraction equals zero. Text with no dot, such as exponent notation, skips
		        		// this check.
		        		String[] split = decimalValStr.split("\\.");
		        		if(split.length == 2) {
		        			//含有小数
		        			BigDecimal decimal = new BigDecimal(split[1]);
		        			if(decimal.compareTo(BigDecimal.ZERO) > 0 && split[1].length() > priceprecision) {
		        				msg.append(String.format(ResManager.loadKDString("属性“%1$s”不能超过%2$s位小数", "QuoQuoteImportEdit_5", "scm-quo-formplugin", new Object[0]), pro.getDisplayName(), priceprecision));
			        			msg.append('\n');
		        			}
		        		}
					}
				}else if(pro instanceof AmountProp) {
					
				}
				// The parsed value is returned even when a negative or precision error was
				// recorded, so msg alone signals the failure.
				returnVal = decimalVal;
			}catch(NumberFormatException e) {
				// On a parse failure returnVal keeps the raw text rather than null, so no
				// required-field message is added on top of this one.
				msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不符合小数格式", "QuoQuoteImportEdit_6", "scm-quo-formplugin", new Object[0]), pro.getDisplayName()));
				msg.append('\n');
				log.error("属性{}数据格式不符合小数格式", pro.getDisplayName(), e);
			}
		}else if(pro instanceof DateProp) {
			if(val != null && String.valueOf(val).trim().length() > 0) {
				String str = String.valueOf(val).trim();
				// Dots, vertical bars and slashes are all turned into hyphens so that one
				// yyyy-MM-dd pattern covers each of these spellings.
				String newStr = str.replace('.', '-');
				newStr = newStr.replace('|', '-');
				newStr = newStr.replace('/', '-');
				
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				// Non-lenient parsing rejects out-of-range months and days instead of rolling them
				// into the next month.
				df.setLenient(false);
				try {
					returnVal = df.parse(newStr);
				} catch (ParseException e) {
					msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的日期格式，格式如下：yyyy-MM-dd", "QuoQuoteImportEdit_7", "scm-quo-formplugin", new Object[0]), pro.getDisplayName()));
					msg.append('\n');
					returnVal = null;
					log.error("属性{}数据格式不是合法的日期格式，格式如下：yyyy-MM-dd", pro.getDisplayName(), e);
				}
			}else {
				returnVal = null;
			}
		}else if(pro instanceof DateTimeProp) {
			if(val != null && String.valueOf(val).trim().length() > 0) {
				String str = String.valueOf(val).trim();
				String newStr = str.replace('.', '-');
				newStr = newStr.replace('|', '-');
				newStr = newStr.replace('/', '-');
				
				// Same normalisation as the date branch, but the time part is required here.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				df.setLenient(false);
				try {
					returnVal = df.parse(newStr);
				} catch (ParseException e) {
					msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss", "QuoQuoteImportEdit_8", "scm-quo-formplugin", new Object[0]), pro.getDisplayName()));
					msg.append('\n');
					returnVal = null;
					log.error("属性{}数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss", pro.getDisplayName(), e);
				}
			}else {
				returnVal = null;
			}
		}
		
		//校验空值
		if(null == returnVal) {
			Map<String, String> mustInputProMap = getMustInputProMap();
			// The required message is added only while msg is still empty, so an earlier
			// conversion error is not followed by a second message.
			if (null != mustInputProMap.get(column) && msg.length() == 0) {
				IDataEntityProperty prop = this.getModel().getDataEntityType().findProperty(column);
				if (null != prop) {
					msg.append(String.format(ResManager.loadKDString("属性“%1$s”必录，不能为空", "QuoQuoteImportEdit_9", "scm-quo-formplugin", new Object[0]), pro.getDisplayName())).append('\n');
				}
			}else if(isBd){
				//基础资料没有值时赋值为0
				returnVal = 0l;
			}
		}
		
		return returnVal;
	}
	
	@Override
	protected void addComment(Map<String, String> commentMap) {
		super.addComment(commentMap);
		commentMap.put("taxrateid", ResManager.loadKDString("请输入税率值，示例： 税率13%，填写13", "QuoQuoteImportEdit_10", "scm-quo-formplugin", new Object[0]));
		commentMap.put("quotecurr",  ResManager.loadKDString("请输入币别编码，示例：CNY/USD/HKD", "QuoQuoteImportEdit_11", "scm-quo-formplugin", new Object[0]));
	}
	
	/**
	 * Built lazily on first use and never rebuilt, so it reflects the tax type that was set when
	 * it was first read.
	 */
	private Map<String, String> mustInputProMap = null;//字段名-字段title
	public Map<String, String> getMustInputProMap(){
		if(null == mustInputProMap) {
			mustInputProMap = new HashMap<String, String>(1);
			mustInputProMap = getMustInputValByTemplate();
			//必录属性根据price/taxprice，移除必录属性
			StringBuilder proKey = new StringBuilder();
			proKey.append(getEntryKey());
			proKey.append('.');
			proKey.append(this.getUnEditablePriceProByTaxType());
			mustInputProMap.remove(proKey.toString());
		}
		
		return this.mustInputProMap;
	}
	
	/**
	 * Each result row is one tree-entry row of a quo_quote entry import template. Fields flagged
	 * as required are mapped to their simplified Chinese display names.
	 */
	private Map<String, String> getMustInputValByTemplate(){
		//键值分别为属性名称->属性显示值
		Map<String, String> mustInputValMap = new HashMap<String, String>(8);
		QFilter filter = new QFilter("templatetype", "=", "IMPT_ENTRY");
		filter.and("bizobject" , "=" , "quo_quote");
		DynamicObjectCollection templates = QueryServiceHelper.query("bos_importentry_template", "id,treeentryentity.entitynumber entitynumber,treeentryentity.ismustinput ismustinput", filter.toArray());
		if(templates.isEmpty()) {
			//如果未配置导入模板，则不必录
			return mustInputValMap;
		}
		
		for(DynamicObject template : templates) {
			if(template.getBoolean("ismustinput")) {
				String entityNumber = template.getString("entitynumber");
				IDataModel model = getModel();
				// Needs at least one material entry row and a property with this number on that
				// row, otherwise get(0) or getDisplayName fails.
				String entityName = model.getEntryEntity("materialentry").get(0).getDataEntityType().getProperties().get(entityNumber).getDisplayName().getLocaleValue_zh_CN();
				mustInputValMap.put(entityNumber, entityName);
			}
		}
		
		return mustInputValMap;
	}
	
	/**
	 * 根据税种，获取不可编辑的物料单价字段
	 */
	private String getUnEditablePriceProByTaxType() {
		String taxType = getModel().getDataEntity().getString("taxtype");
		StringBuilder proKey = new StringBuilder();
		if("2".equals(taxType)) {
			proKey.append("taxprice");
		}else {
			proKey.append("price");
		}
		return proKey.toString();
	}
	
	protected boolean isAddNew() {
		return false;
	}
	
	/**
	 * Collects the field numbers marked importable in the quo_quote entry templates. Several
	 * templates can list the same field twice.
	 */
	private List<String> getIsImportPros(){
		List<String> proList = new ArrayList<String>();
		QFilter filter = new QFilter("templatetype", "=", "IMPT_ENTRY");
		filter.and("bizobject" , "=" , "quo_quote");
		DynamicObjectCollection templates = QueryServiceHelper.query("bos_importentry_template", "id,treeentryentity.entitynumber entitynumber,treeentryentity.isimport isimport", filter.toArray());
		if(templates.isEmpty()) {
			return proList;
		}
		
		for(DynamicObject template : templates) {
			if(template.getBoolean("isimport")) {
				proList.add(template.getString("entitynumber"));
			}
		}
		
		return proList;
	}
	
	private MultCurrencyCalImpl cal = new MultCurrencyCalImpl();
	/**
	 * Each row is selected before proChanged runs, so the currency calculation acts on that row.
	 * It recalculates from the price field that was imported.
	 */
	@Override
	protected void afterImport() {
		super.afterImport();
		
		EntryGrid grid = this.getControl(getEntryKey());
		try {
			IDataModel model = this.getModel();
			// The price field that was imported: price for tax type "2", taxprice otherwise.
			final String calPro = getCalPro();
			int rowCount = model.getEntryRowCount(getEntryKey());
			for(int i = 0 ; i< rowCount; i++) {
				grid.selectRows(i, true);
				// Selecting row i first makes proChanged act on that row. An exception stops the
				// loop and is only logged, so later rows keep their imported values without
				// recalculation.
				cal.proChanged(this.getModel(), getEntryKey(), calPro);
			}
		}catch (Exception e) {
			BizLog.log("after import error:" + e.getMessage());
		}
		//既有行集合
		notNewPurListIdColMap.clear();
	}
	
	@Override
	protected String getGroupVal(DynamicObject col, String pro) {
		if("entryid".equals(pro)) {
			// The entryid group value is the row id as a string, matching the entryid column that
			// getRowVal writes, so imported rows pair with existing rows.
			return String.valueOf(col.get("id"));
		}else {
			return super.getGroupVal(col, pro);
		}
	}
	
	//既有行集合
	public Map<String, DynamicObject> notNewPurListIdColMap = new HashMap<String, DynamicObject>(8);
	
	private String getCalPro() {
		IDataModel model = this.getModel();
		String taxType = model.getDataEntity().getString("taxtype");
		String calPro = "";
		if("2".equals(taxType)) {
			calPro = "price";
		}else {
			calPro = "taxprice";
		}
		return calPro;
	}

	@Override
	protected void addUniqueColumn(List<String> uniqueColumnList) {
		super.addUniqueColumn(uniqueColumnList);
		uniqueColumnList.add("entryid");
	}
	
	@Override
	protected Object getBdVal(String column, String bdKey, Object val) {
		// Tax rate and currency get custom lookups; all other basedata columns use the base
		// lookup.
		if(column.equals("taxrateid")) {
			return this.getTaxItem(val, bdKey);
		}else if(column.equals("quotecurr")) {
			return this.getCurrItem(val, bdKey);
		}else {
			return super.getBdVal(column, bdKey, val);
		}
	}
	
	/**
	 * Finds the enabled record whose number equals the cell text and returns its id, or 0L if
	 * there is none.
	 */
	private Object getCurrItem(Object val, String bdKey) {
		Object currItemId = 0l;
		
		QFilter filter = new QFilter("number", "=", val);
		filter.and(new QFilter("enable", "=", "1"));
		
		DynamicObject currItem = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[] {filter});
		if(null != currItem) {
			currItemId = currItem.get("id");
		}
		
		return currItemId;
	}
	
	//获取税率数据
	private Object getTaxItem(Object val, String bdKey) {
		Object taxItemId = 0l;
		
		try {
			// The cell is read as a number, so "13" matches a record whose taxrate is 13. Text
			// that is not a number returns 0L, which getVal reports as not found.
			val = new BigDecimal(String.valueOf(val));
		}catch(NumberFormatException e) {
			log.error("获取税率值异常", e);
			return taxItemId;
		}
		
		IDataModel model = this.getModel();
		//按单据日期匹配有效的税率
		Date billDate = (Date)model.getValue("billdate");
			//生效日期小于等于单据日期
			QFilter activeQfilter = new QFilter("activedate", "<=", billDate);
			//失效日期大于单据日期或者失效日期为空
			QFilter expQfilter = new QFilter("expdate", ">", billDate);
			expQfilter = QFilter.isNull("expdate").or(expQfilter);
			QFilter dataQFilter = expQfilter.and(activeQfilter);
		
		QFilter filter = new QFilter("taxrate", "=", val);
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(dataQFilter);
		
		DynamicObject taxItem = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[] {filter});
		if(null != taxItem) {
			taxItemId = taxItem.get("id");
		}
		
		return taxItemId;
	}
	
	@Override
	protected void setColumn(ExcelDataEntity excelData) {
		// Works on a copy of the column keys and appends entryid and materialmodel before pruning.
		// If either key is already present, the distinct step in removeUnValidColumnKey drops the
		// duplicate.
		super.setColumn(excelData);
		//追加分录ID和规格型号列
		List<String> isExportProList = new ArrayList<String>(excelData.getColumnKeyList());
		
		isExportProList.add("entryid");
		isExportProList.add("materialmodel");
		
		excelData.setColumnKeyList(isExportProList);
		this.removeUnValidColumnKey(excelData);
	}
	
	/**
	 * Renders one entry cell as its export value. A missing value gives "", and a failure to read
	 * the column is logged and also gives "".
	 */
	public Object getRowVal(DynamicObject col, String column, int index) {
		Object val = "";
		Object columnVal = null;
		if("entryid".equals(column)) {
			//将id重命名为entryid
			val = col.getLong("id");
		}else if("materialmodel".equals(column)) {
			DynamicObject material = col.getDynamicObject("material");
			if(null == material) {
				return "";
			}
			val = material.get("modelnum");
		}else {
			try {
				columnVal = col.get(column);
			}catch(Exception e) {
				BizLog.log(String.format(ResManager.loadKDString("获取值失败：%1$s", "QuoQuoteImportEdit_12", "scm-quo-formplugin", new Object[0]), e.getMessage()));
			}
			if(columnVal == null) {
				val = "";
			}else {
				if(null != columnVal && columnVal instanceof DynamicObject) {
					if(column.equals("taxrateid")) {
						val = ((DynamicObject) columnVal).getBigDecimal("taxrate");
						BigDecimal taxVal = (BigDecimal)val;
						// A rate stored as 13.000000 is written as "13", the same form that
						// getTaxItem parses on import.
						val = taxVal.stripTrailingZeros().toPlainString();
					}else {
						val = ((DynamicObject) columnVal).get(getBdPro(column));
					}
				}else if(columnVal instanceof BigDecimal) {
					// Zero decimals are written as blank cells; on import a blank cell is read
					// back as zero.
					if(((BigDecimal)columnVal).compareTo(BigDecimal.ZERO) == 0) {
						//为0时不导出值
						val = "";
					}else {
						// Rounded half-up to the column scale, for example 12.3456 at scale 2
						// becomes 12.35.
						val = ((BigDecimal)columnVal).setScale(this.getScale(col, column, index), RoundingMode.HALF_UP);
					}
				}else if(columnVal instanceof Boolean) {
					if((Boolean)columnVal) {
						// Writes the same localized yes and no texts that getVal accepts on
						// import.
						val = ResManager.loadKDString("是", "QuoQuoteImportEdit_1", "scm-quo-formplugin", new Object[0]);
					}else {
						val = ResManager.loadKDString("否", "QuoQuoteImportEdit_2", "scm-quo-formplugin", new Object[0]);
					}
				}else if(columnVal instanceof Date) {
					IDataEntityProperty pro = findPro(column);
					if(pro instanceof DateTimeProp) {
						// Date-time columns use the property's own format, and plain dates use
						// yyyy-MM-dd to match the import pattern.
						val = ((DateTimeProp)pro).getDateFormat().format(columnVal);
					}else {
						val = DateUtil.date2str((Date)columnVal, "yyyy-MM-dd");
					} 
					
				}else {
					val = columnVal;
				}
			}
		}
		return val;
	}
	
	public Map<String, Integer> proScaleMap = new HashMap<String, Integer>(8);
	/**
	 * The cache is keyed only by column, so the currency of the first row looked up sets the scale
	 * for every later row. The default is 6; price fields use the currency's price precision and
	 * amount fields its amount precision.
	 */
	public int getScale(DynamicObject col, String column, int rowIndex) {
		Integer cacheScale = proScaleMap.get(column);
		if(null != cacheScale) {
			return cacheScale;
		}
		int scale = 6;//默认6位
		IDataEntityProperty pro = findPro(column);
		if(pro instanceof PriceProp) {
			DynamicObject currency = this.getCurrency(rowIndex);
			if(Objects.nonNull(currency)) {
				scale = currency.getInt("priceprecision"); 
			}
		}else if(pro instanceof AmountProp) {
			DynamicObject currency = this.getCurrency(rowIndex);
			if(Objects.nonNull(currency)) {
				scale = currency.getInt("amtprecision");
			}
		}
		proScaleMap.put(column, scale);
		return scale;
	}
	
	//移除不需要的列
	protected void removeUnValidColumnKey(ExcelDataEntity excelData) {
		IDataModel model = this.getModel();
		
		List<String> needRemoveColumn = new ArrayList<String>();
		for(int i = 0 ; i < excelData.getColumnKeyList().size() ; i++) {
			String column = excelData.getColumnKeyList().get(i);
			// These two keys have no property on the entity but are still exported, so they are
			// kept.
			if("entryid".equals(column) || "materialmodel".equals(column)) {
				continue;
			}
			DynamicProperty pro = (DynamicProperty)model.getDataEntityType().findProperty(column);
			if(null == pro) {
				needRemoveColumn.add(column);
			}
		}
		
		//排除一些属性的导出
		needRemoveColumn.add("entryquotation");
		needRemoveColumn.add("amount");
		needRemoveColumn.add("taxrate");
		needRemoveColumn.add("tax");
		needRemoveColumn.add("taxamount");
		needRemoveColumn.add("result");
		needRemoveColumn.add("cfmqty");
		needRemoveColumn.add("cfmtaxrate");
		needRemoveColumn.add("cfmprice");
		needRemoveColumn.add("cfmtaxprice");
		needRemoveColumn.add("cfmtaxrateid");
		needRemoveColumn.add("cfmnote");
		needRemoveColumn.add("entrystatus");
		
		if(needRemoveColumn.size() == 0) {
			return;
		}
		
		List<String> newColumnKeyList = new ArrayList<String>(excelData.getColumnKeyList());
		newColumnKeyList.removeAll(needRemoveColumn);
		// Removes duplicate keys while keeping the first position of each.
		newColumnKeyList = newColumnKeyList.stream().distinct().collect(Collectors.toList());
		excelData.setColumnKeyList(newColumnKeyList);
	}
	
	//只有获取最新行分组
	protected void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap , Map<String, Integer> columnIndexMap) {
		// Only rows of the highest newestturns value are keyed. For example, with turns 1, 2 and
		// 2, only the two rows at turn 2 are mapped, each with its index in the full collection.
		// An empty entry makes Collections.max throw, and every newestturns value must parse as an
		// integer.
		DynamicObjectCollection rows = this.getModel().getEntryEntity(getEntryKey());
		//获取最大的轮次
		List<Integer> turnsList = new ArrayList<Integer>();
		for(DynamicObject row:rows) {
			turnsList.add(Integer.valueOf(row.getString("newestturns")));
		}
		Integer maxTurns = Collections.max(turnsList);
		List<String> uniqueColumnList = this.getUniqueColumnList();
		DynamicObject col = null;
		DynamicObjectCollection cols = this.getModel().getEntryEntity(getEntryKey());
		for (int i = 0; i < cols.size(); i++) {
			col = cols.get(i);
			
			Integer newestturns = Integer.valueOf(col.getString("newestturns"));
			if (newestturns.equals(maxTurns)) {//只有最新轮次的进行分组
				String valStr = getGroupVal(col, uniqueColumnList);
				uniqueColumnColMap.put(valStr, col);
				columnIndexMap.put(valStr, i);
			}
		}
	}
	
	/**
	 * Builds the header text and collects the indexes of required columns for coloring. columnIndex
	 * is the header column index and grows only for columns that get a title.
	 */
	protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
		List<String> columnTitleList = new ArrayList<String>();
		int columnIndex = 0;
		List<Integer> mustInputIndexList = new ArrayList<Integer>();
		for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); i++) {
			String column = excelDataEntity.getColumnKeyList().get(i);
			DynamicProperty pro = (DynamicProperty)model.getDataEntityType().findProperty(column);
			StringBuilder headTitleSb = new StringBuilder();
			
			if (null != pro) {
				String taxType = model.getDataEntity().getString("taxtype");
				// taxprice is starred for tax types "1" and "3", and price for type "2". taxrateid
				// is coloured as required but gets no star.
				if (("1".equals(taxType) || "3".equals(taxType)) && "taxprice".equals(column)) {
					headTitleSb.append('*');
					mustInputIndexList.add(columnIndex);
				}
				if (("2".equals(taxType)) && "price".equals(column)) {
					headTitleSb.append('*');
					mustInputIndexList.add(columnIndex);
				}
				if (("taxrateid".equals(column))) {
					mustInputIndexList.add(columnIndex);
				} 
				headTitleSb.append(pro.getDisplayName());
				if (excelDataEntity.isAddColumnKeyToHeader()) {
					headTitleSb.append("${").append(column).append('}');
				}
				columnTitleList.add(headTitleSb.toString());
				columnIndex++;
			}else if(column.equals("entryid")){
				headTitleSb.append(ResManager.loadKDString("*(勿改勿删)", "QuoQuoteImportEdit_13", "scm-quo-formplugin", new Object[0]));
				mustInputIndexList.add(columnIndex);
				headTitleSb.append(ResManager.loadKDString("报价单分录ID", "QuoQuoteImportEdit_14", "scm-quo-formplugin", new Object[0]));
				if (excelDataEntity.isAddColumnKeyToHeader()) {
					headTitleSb.append("${").append(column).append('}');
				}
				columnTitleList.add(headTitleSb.toString());
				columnIndex++;
			}else if(column.equals("materialmodel")){
				headTitleSb.append(ResManager.loadKDString("规格型号", "QuoQuoteImportEdit_15", "scm-quo-formplugin", new Object[0]));
				if (excelDataEntity.isAddColumnKeyToHeader()) {
					headTitleSb.append("${").append(column).append('}');
				}
				columnTitleList.add(headTitleSb.toString());
				columnIndex++;
			}
			
		}
		excelDataEntity.setExcelHeader(columnTitleList);
		
		// Colours the header cells at the collected indexes, which count only the columns that
		// received a title.
		setColumnTitleColor(excelDataEntity, mustInputIndexList);
	}
}
