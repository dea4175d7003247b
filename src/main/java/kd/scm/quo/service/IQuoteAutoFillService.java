package kd.scm.quo.service;

import java.util.List;
import java.util.Map;

/**
 * 报价助手自动填充价格（报价助手按服务名调用）
 */
public interface IQuoteAutoFillService {

    /**
     * 当前用户供应商对询价单各行的最近报价，键为询价行的源头明细ID（无源头时为询价明细ID）
     */
    Map<String, Map<String, Object>> getPriceInfoMap(List<String> inquiryBillNos);
}
