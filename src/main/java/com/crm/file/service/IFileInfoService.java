package com.crm.file.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.crm.file.domain.entity.FileInfo;

/**
 * 附件元数据 Service 接口（IService 风格，无自定义方法）
 */
public interface IFileInfoService extends IService<FileInfo> {
}
