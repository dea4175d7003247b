package kd.scm.quo.service;

import java.math.BigDecimal;

/**
 * 竞价报价校验
 */
public interface IQuoteToolService {

    /**
     * prices：新报价、自己当前报价、基准价。返回 2 通过，3 高于基准价，4 超过最大报价，1 违反报价趋势
     */
    int validateQuoteTrend(BigDecimal[] prices, String quotationtrend, String islargebase);
}
