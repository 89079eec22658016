/*
 * Extracts an update ZIP entry by entry into files named after each entry plus ".new", with
 * relative paths resolved against the working directory, and enforces limits while it reads.
 * extractZipUpdate streams entries to processZipEntry, which writes one entry through
 * extractZipEntry and writeZipEntryContent. It then checks the running uncompressed total against
 * a size cap and against a ratio to the archive's size on disk. An archive that yields no files is
 * rejected at the end, and cleanupZipFile deletes the archive as a separate call.
 */
package br.com.quabelix.hcm.clocking.collector.updater.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZipExtractor {

  private static final Logger log = LogManager.getLogger(ZipExtractor.class);
  static final int BUFFER_SIZE = 8192;
  static final String NEW_FILE_SUFFIX = ".new";
  /**
   * 104,857,600 bytes. This is used both as the cap for the whole archive and as the cap for any
   * single entry.
   */
  static final long MAX_TOTAL_UNCOMPRESSED_SIZE = 100 * 1024 * 1024; // 100MB
  static final int MAX_COMPRESSION_RATIO = 10;
  static final int MAX_FILE_ENTRIES = 100;

  public void extractZipUpdate(final Path zipPath) throws IOException {
    log.info("Extraindo arquivo ZIP: {}", zipPath);

    long totalUncompressedSize = 0;
    final long zipFileSize = Files.size(zipPath);

    try (final var zis = new ZipInputStream(Files.newInputStream(zipPath))) {
      ZipEntry entry;
      int filesExtracted = 0;

      while ((entry = zis.getNextEntry()) != null) {
        // Only file entries are counted, so directories do not add to the total. After the 100th
        // file, though, any following entry fails here, even a directory.
        validateMaxFileEntries(filesExtracted);

        if (entry.isDirectory()) {
          log.debug("Pulando diretório: {}", entry.getName());
          continue;
        }

        // The running total is passed in and returned, not kept in a field. The limits are checked
        // only after the entry's file has been written.
        totalUncompressedSize = processZipEntry(entry, zis, totalUncompressedSize, zipFileSize);
        filesExtracted++;
      }

      validateExtractionResults(filesExtracted, totalUncompressedSize);
    } catch (final IOException e) {
      log.error("Erro ao extrair arquivo ZIP", e);
      throw new IOException("Falha na extração do arquivo ZIP de atualização", e);
    }
  }

  protected void validateMaxFileEntries(final int filesExtracted) throws IOException {
    if (filesExtracted >= MAX_FILE_ENTRIES) {
      throw new IOException("ZIP contém muitos arquivos (máximo: " + MAX_FILE_ENTRIES + ")");
    }
  }

  protected long processZipEntry(
          final ZipEntry entry,
          final ZipInputStream zis,
          final long currentTotalSize,
          final long zipFileSize) throws IOException {

    try {
      final long entrySize = extractZipEntry(entry, zis);
      final long newTotalSize = currentTotalSize + entrySize;

      validateZipSecurity(newTotalSize, zipFileSize);
      return newTotalSize;
    } finally {
      // Runs even when a check throws, so the stream is always positioned past the current entry.
      zis.closeEntry();
    }
  }

  protected void validateZipSecurity(
          final long totalUncompressedSize,
          final long zipFileSize) throws IOException {

    validateTotalUncompressedSize(totalUncompressedSize);
    validateCompressionRatio(totalUncompressedSize, zipFileSize);
  }

  protected void validateTotalUncompressedSize(final long totalUncompressedSize) throws IOException {
    if (totalUncompressedSize > MAX_TOTAL_UNCOMPRESSED_SIZE) {
      throw new IOException("ZIP excede tamanho máximo descompactado (máximo: " +
              MAX_TOTAL_UNCOMPRESSED_SIZE + " bytes)");
    }
  }

  protected void validateCompressionRatio(
          final long totalUncompressedSize,
          final long zipFileSize) throws IOException {

    // Integer division truncates. A 1,000,000-byte ZIP with 10,900,000 bytes extracted gives a
    // ratio of 10 and passes, while 11,000,000 bytes gives 11 and fails. Math.max avoids dividing
    // by zero when the file is empty.
    final long compressionRatio = totalUncompressedSize / Math.max(zipFileSize, 1);
    if (compressionRatio > MAX_COMPRESSION_RATIO) {
      throw new IOException("ZIP possui ratio de compressão suspeito (ratio: " +
              compressionRatio + ")");
    }
  }

  protected void validateExtractionResults(
          final int filesExtracted,
          final long totalUncompressedSize) throws IOException {

    log.info("Extração concluída: {} arquivos extraídos do ZIP ({} bytes descompactados)",
            filesExtracted, totalUncompressedSize);

    if (filesExtracted == 0) {
      throw new IOException("Nenhum arquivo encontrado no ZIP de atualização");
    }
  }

  protected long extractZipEntry(final ZipEntry entry, final ZipInputStream zis) throws IOException {
    final String entryName = entry.getName();

    // The name is checked before any path is built from it, so names that climb with ".." or start
    // at a root are refused.
    if (entryName.contains("..") || entryName.startsWith("/") || entryName.startsWith("\\")) {
      throw new IOException("Nome de arquivo inválido no ZIP: " + entryName);
    }

    log.info("Extraindo: {}", entryName);

    // The ".new" suffix makes the extracted file sit beside any existing file of the same name
    // rather than replace it.
    final Path targetPath = Paths.get(entryName + NEW_FILE_SUFFIX);
    createDirectoriesIfNeeded(targetPath);

    final long actualSize = writeZipEntryContent(targetPath, zis);

    log.info("Arquivo extraído com sucesso: {} -> {} ({} bytes)",
            entryName, targetPath, actualSize);

    return actualSize;
  }

  protected void createDirectoriesIfNeeded(final Path targetPath) throws IOException {
    final Path parentDir = targetPath.getParent();
    // getParent is null for a bare file name, which then needs no directories.
    if (parentDir != null && !Files.exists(parentDir)) {
      Files.createDirectories(parentDir);
      log.debug("Diretório criado: {}", parentDir);
    }
  }

  protected static long writeZipEntryContent(
          final Path targetPath,
          final ZipInputStream zis) throws IOException {

    long totalBytesWritten = 0;

    // CREATE with TRUNCATE_EXISTING overwrites a ".new" file left from an earlier run.
    try (final OutputStream os = Files.newOutputStream(
            targetPath,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING)) {

      final byte[] buffer = new byte[BUFFER_SIZE];
      int len;

      // read returns -1 at the end of the current entry, which ends the loop.
      while ((len = zis.read(buffer)) > 0) {
        os.write(buffer, 0, len);
        totalBytesWritten += len;

        // The bytes are written before this check, so the file on disk may already hold up to one
        // buffer beyond the cap when this throws.
        if (totalBytesWritten > MAX_TOTAL_UNCOMPRESSED_SIZE) {
          throw new IOException("Arquivo individual excede tamanho máximo permitido");
        }
      }
    }

    return totalBytesWritten;
  }

  public void cleanupZipFile(final Path zipPath) {
    try {
      if (Files.exists(zipPath)) {
        Files.delete(zipPath);
        log.info("Arquivo ZIP removido após extração: {}", zipPath);
      }
    } catch (final IOException e) {
      log.warn("Não foi possível remover arquivo ZIP: {}", zipPath, e);
    }
  }
}
