package br.com.quabelix.hcm.mobilidadeclient.dto;

import java.util.List;

import lombok.Data;

/**
 * Corpo da consulta de acesso: as permissões a verificar.
 */
@Data
public class CheckAccessDto {

    private List<CheckAccessPermissionDto> permissions;

    public CheckAccessDto(CheckAccessPermissionDto permission) {
        // List.of gives an immutable one-element list and throws on a null permission.
        this.permissions = List.of(permission);
    }
}
