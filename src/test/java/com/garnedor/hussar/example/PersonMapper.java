/*
 * MyBatis-Plus mapper for Person. search runs a select whose conditions come from a query wrapper.
 */
package com.garnedor.hussar.example;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface PersonMapper extends BaseMapper<Person> {

    /**
     * ${ew.customSqlSegment} splices in the wrapper's condition text, which refers to its values
     * as bound parameters.
     */
    @Select("SELECT id, name FROM person ${ew.customSqlSegment}")
    List<Person> search(@Param(Constants.WRAPPER) Wrapper<Person> wrapper);
}
