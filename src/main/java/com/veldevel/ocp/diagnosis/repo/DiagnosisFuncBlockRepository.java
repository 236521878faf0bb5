/*
 * Spring Data repository for function blocks: removes all blocks of one func key at once, or
 * returns them sorted by block index so split content can be joined again in order.
 */
package com.veldevel.ocp.diagnosis.repo;

import com.veldevel.ocp.diagnosis.entity.DiagnosisFuncBlockEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface DiagnosisFuncBlockRepository extends JpaRepository<DiagnosisFuncBlockEntity, Long> {

    void deleteAllByFuncKey(String funcKey);

    @Query("select b from DiagnosisFuncBlockEntity b where b.funcKey = ?1 order by b.blockIndex")
    List<DiagnosisFuncBlockEntity> findAllBy(String funcKey);
}
