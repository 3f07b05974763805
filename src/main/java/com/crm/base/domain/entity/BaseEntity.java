/*
 * Abstract base for persisted rows: a primary key, the creator's id, and a logical-delete flag
 * that MyBatis-Plus honours, starting at 0 for new objects.
 */
package com.crm.base.domain.entity;

import com.baomidou.mybatisplus.annotation.TableLogic;

import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;

import lombok.Data;

/** 实体基类：主键、创建人与逻辑删除标记（0 正常，1 已删除） */
@Data
@MappedSuperclass
public abstract class BaseEntity implements Serializable {

    @Id
    private Long id;

    private String creatorId;

    @TableLogic
    private Integer deleted = 0;
}
