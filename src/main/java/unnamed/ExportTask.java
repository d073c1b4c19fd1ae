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
    // Two past the total tells the progress screen that the work is done.
    Progress.show(Progress.total + 2);
  }
}
