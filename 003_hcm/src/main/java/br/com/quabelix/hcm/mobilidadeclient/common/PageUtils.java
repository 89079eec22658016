/*
 * Turns an optional paging DTO into a Spring Data PageRequest, falling back to the first page of
 * 10 items when no DTO is given.
 */
package br.com.quabelix.hcm.mobilidadeclient.common;

import br.com.quabelix.hcm.mobilidadeclient.dto.PageInfoDto;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.data.domain.PageRequest;

@ToString
@EqualsAndHashCode
public final class PageUtils {

    private static final int DEFAULT_PAGE = 0;
    private static final int DEFAULT_PAGESIZE = 10;

    private PageUtils() {/*Utility Class*/}

    public static PageRequest getPageRequestFromFilter(PageInfoDto pageInfo) {
        if (Objects.isNull(pageInfo)) {
            return PageRequest.of(DEFAULT_PAGE, DEFAULT_PAGESIZE);
        } else {
            // Values are passed on unchanged; PageRequest.of rejects a negative page number or a
            // size below 1 with IllegalArgumentException.
            return PageRequest.of(pageInfo.getPageNumber(), pageInfo.getPageSize());
        }
    }
}
