package com.crm.file.mapper;

import com.crm.base.mapper.CrmBaseMapper;
import com.crm.file.domain.entity.FileInfo;

import org.apache.ibatis.annotations.Mapper;

/**
 * 附件元数据 Mapper（复用 CrmBaseMapper 通用 CRUD）
 */
@Mapper
public interface FileInfoMapper extends CrmBaseMapper<FileInfo> {
}
