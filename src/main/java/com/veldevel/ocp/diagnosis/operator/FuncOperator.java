/*
 * Stores and reloads long text under a key by splitting it into indexed blocks of at most 65535
 * characters in a repository. updateFuncBlock replaces all blocks of a key inside one transaction.
 * getFuncContent joins the blocks back together in the order findAllBy returns them.
 */
package com.veldevel.ocp.diagnosis.operator;

import com.veldevel.ocp.diagnosis.entity.DiagnosisFuncBlockEntity;
import com.veldevel.ocp.diagnosis.repo.DiagnosisFuncBlockRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FuncOperator {

    private static int BLOCK_SIZE = 65535;

    @Autowired
    private DiagnosisFuncBlockRepository funcRepository;

    @Transactional
    public void updateFuncBlock(String funcKey, String funcContent, int period) {
        // For example, 140000 characters become blocks 0, 1 and 2 of 65535, 65535 and 8930
        // characters.
        int contentLength = funcContent.length();
        List<DiagnosisFuncBlockEntity> blocks = new ArrayList<>();
        int index = 0;
        int start = 0;
        // split the content into blocks of at most BLOCK_SIZE characters
        while (start < contentLength) {
            int end = start + BLOCK_SIZE;
            end = Math.min(end, contentLength);
            String block = funcContent.substring(start, end);
            DiagnosisFuncBlockEntity blockEntity = DiagnosisFuncBlockEntity.builder()
                    .block(block)
                    .blockIndex(index)
                    .funcKey(funcKey)
                    .period(period)
                    .build();
            blocks.add(blockEntity);
            start = end;
            index++;
        }

        // Empty content yields no blocks, so the stored blocks are kept rather than cleared.
        if (blocks.size() > 0) {
            // Deleting first ensures that leftover higher-index blocks from a longer earlier
            // content are not mixed into the new one.
            funcRepository.deleteAllByFuncKey(funcKey);
            funcRepository.saveAllAndFlush(blocks);
        }
    }

    /**
     * Returns an empty string when the key has no blocks.
     */
    public String getFuncContent(String funcKey) {
        List<DiagnosisFuncBlockEntity> blockEntities = funcRepository.findAllBy(funcKey);
        StringBuilder sb = new StringBuilder();
        for (DiagnosisFuncBlockEntity blockEntity : blockEntities) {
            sb.append(blockEntity.getBlock());
        }
        return sb.toString();
    }

}
