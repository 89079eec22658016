/*
 * Lists the possible states of a processed-file record, which are stored by name.
 */
package br.com.quabelix.hcm.clocking.collector.entity;

public enum ProcessStatus {
  PROCESSING,
  SUCCESS,
  ERROR,
  DUPLICATE
}
