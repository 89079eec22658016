/*
 * Lists the file types a collector template can declare.
 */
package br.com.quabelix.hcm.clocking.collector.entity;

public enum FileType {
    AFD,
    OTHER
}
