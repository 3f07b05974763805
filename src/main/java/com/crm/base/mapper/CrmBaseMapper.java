package com.crm.base.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

/** 通用 Mapper 基类 */
public interface CrmBaseMapper<T> extends BaseMapper<T> {
}
