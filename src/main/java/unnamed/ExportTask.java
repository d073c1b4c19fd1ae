package unnamed;

/**
 * Background half of the threaded ImageExporter constructor.
 */
final class ExportTask implements Runnable {
  private final ImageExporter owner;

  ExportTask(ImageExporter exporter) {
    owner = exporter;
  }

  public final void run() {
    ImageExporter.writeTo(owner, ImageExporter.getFilePath(owner));
    // Step is 1 when the export starts, so this sets progress to 3.
    Progress.setValue(Progress.step + 2);
  }
}
