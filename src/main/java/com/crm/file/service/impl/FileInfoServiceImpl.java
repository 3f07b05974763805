package com.crm.file.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.crm.file.domain.entity.FileInfo;
import com.crm.file.mapper.FileInfoMapper;
import com.crm.file.service.IFileInfoService;

import org.springframework.stereotype.Service;

/**
 * 文件元数据表 Service 实现。
 */
@Service
public class FileInfoServiceImpl extends ServiceImpl<FileInfoMapper, FileInfo> implements IFileInfoService {
}
