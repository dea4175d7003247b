/*
 * Declares the source of the supplier-side notice list filters.
 */
package kd.scm.quo.service;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 供应商端列表过滤条件
 */
public interface IQuoFilterService {

    List<QFilter> getNoticeListFilter();
}
