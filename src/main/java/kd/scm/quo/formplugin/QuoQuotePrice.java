/*
 * Validates a supplier's quoted price and converts it between tax-inclusive and tax-exclusive
 * forms. Each constructor runs init once. init reads the tax rate and a baseline price from the
 * given DynamicObject, then records isLegal and a localized errorMessage for callers to read
 * afterwards. getPrice and getTaxPrice reuse the stored input price, tax type and fractional tax
 * rate. The taxType string picks both the baseline field to compare against and the conversion
 * formula to apply.
 */
package kd.scm.quo.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.enums.TaxTypeEnum;

public class QuoQuotePrice {
	
	private static BigDecimal HUNDRED = new BigDecimal(100);
	private BigDecimal inputPrice;
	private String taxType;
	private BigDecimal taxRate;
	private boolean isLegal;
	private String errorMessage;
	/**
	 * Read only inside init, so calling setLarge after construction leaves isLegal unchanged; when
	 * true, the upper-bound check against the baseline price is skipped.
	 */
	private boolean isLarge = false;
	
	public void setLarge(boolean isLarge) {
		this.isLarge = isLarge;
	}

	public QuoQuotePrice(BigDecimal inputPrice, String taxType, BigDecimal minPrice, DynamicObject object) {
		init(inputPrice, taxType, minPrice, object);
	}
	
	public QuoQuotePrice(BigDecimal inputPrice, String taxType, BigDecimal minPrice, DynamicObject object,Boolean isLarge) {
		this.isLarge = isLarge;
		init(inputPrice, taxType, minPrice, object);
	}
	
	private final void init(BigDecimal inputPrice, String taxType, BigDecimal minPrice, DynamicObject object) {
		
		this.inputPrice = inputPrice;
		this.taxType = taxType;
		
		// A null object gives an illegal quote with a zero rate and no message, so callers cannot
		// rely on errorMessage being set whenever isLegal is false.
		if(Objects.isNull(object)) {
			
			this.isLegal = false;
			this.taxRate = BigDecimal.ZERO;
			this.errorMessage = null;
			return;
		}
		
		DynamicObjectType dynamicType = object.getDynamicObjectType();
		DataEntityPropertyCollection properties = dynamicType.getProperties();

		BigDecimal taxrate = null;
		
		// currtaxrate is read only if the entity type declares it; otherwise the rate stays null
		// and becomes zero below.
		if(properties.containsKey("currtaxrate")) {
			taxrate = object.getBigDecimal("currtaxrate");
		}
		
		BigDecimal currPrice = null;
		
		//不含税
		if(!intax()){
			currPrice = object.getBigDecimal("currprice");
		//含税
		}else{
			currPrice = object.getBigDecimal("currtaxprice");
		}
		
		// The stored percentage becomes a fraction rounded half-up to 4 places, e.g. 13 becomes
		// 0.1300.
		this.taxRate = (taxrate == null) ? BigDecimal.ZERO : taxrate.divide(HUNDRED, 4, RoundingMode.HALF_UP);
		
		// Checks run in order and the first failing one sets the message: zero or negative, then
		// below minPrice, then above the baseline. For example, input 0 with minPrice 5 reports
		// the below-zero message.
		if (inputPrice.compareTo(BigDecimal.ZERO) <= 0) {
			
			this.isLegal = false;
			this.errorMessage = ResManager.loadKDString("您的报价低于0无法提交。", "QuoBidHallPlugin_15", "scm-quo-formplugin", new Object[0]);
		
		} 
		else if (inputPrice.compareTo(minPrice) < 0) {
			
			this.isLegal = false;
			this.errorMessage =
				ResManager.loadKDString("您的报价低于最低价无法提交。", "QuoBidHallPlugin_19", "scm-quo-formplugin", new Object[0]);
		
		} 
		else if (!isLarge && inputPrice.compareTo(currPrice) > 0) {
			
			this.isLegal = false;
			this.errorMessage = ResManager.loadKDString("您的报价高于基准报价不能提交。"
			        , "QuoBidHallPlugin_16", "scm-quo-formplugin", new Object[0]);
			
		} 
		else {
			
			this.isLegal = true;
			this.errorMessage = null;
		}
	}

	public BigDecimal getPrice() {
		
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
			// Strips tax from a tax-inclusive input: 113 at rate 0.1300 gives 113 / 1.13 =
			// 100.0000, at 4 places.
			return inputPrice.divide(BigDecimal.ONE.add(taxRate), 4, RoundingMode.HALF_UP);
		
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
			return inputPrice;
		
		} else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
			// Takes tax out by multiplying by (1 - rate): 113 at 0.1300 gives 113 × 0.87 =
			// 98.3100; setScale keeps the input's own scale, so nothing is rounded there.
			return inputPrice.setScale(inputPrice.scale(), RoundingMode.HALF_UP).multiply(BigDecimal.ONE.subtract(taxRate));
		
		}
		return inputPrice;
	}
	
	public boolean isIntax() {
		
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
			return true;
		
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
			return false;
		
		} else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
			return true;
		
		}
		// Any tax type outside the three known values, including null, counts as tax-inclusive,
		// the same as in intax.
		return true;
	}
	
	/**
	 * Same mapping as isIntax; init uses it to choose currtaxprice or currprice as the baseline.
	 */
	private boolean intax() {
		
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
			return true;
		
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
			return false;
		
		} else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
			return true;
		
		}
		return true;
	}
	
	public BigDecimal getTaxPrice() {
		
		if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) 
				|| TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
			
			return inputPrice;
		
		} else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
			// Adds tax to a tax-exclusive input: 100 at rate 0.1300 gives 113.0000. Unknown types
			// return the input unchanged.
			return inputPrice.setScale(inputPrice.scale(), RoundingMode.HALF_UP).multiply(BigDecimal.ONE.add(taxRate));
		
		}
		
		return inputPrice;
	}
	
	public boolean isLegal() {
		return isLegal;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
}
