package kd.scm.quo.service;

import java.util.Map;

/**
 * 询价单服务
 */
public interface IQuoInquiryService {

    /**
     * 当前用户能否对询价单不报价，返回 succed、message
     */
    Map<String, Object> verifyUnQuote(Object inquiryPk);
}
