package androidx.camera.camera2.pipe.internal;

import androidx.camera.camera2.pipe.CameraMetadata;
import androidx.camera.camera2.pipe.MemoryEstimator;
import androidx.camera.camera2.pipe.StreamGraph;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FrameGraphResourceTrimmerImpl_Factory implements Factory<FrameGraphResourceTrimmerImpl> {
  private final Provider<StreamGraph> streamGraphProvider;

  private final Provider<FrameCaptureQueue> frameCaptureQueueProvider;

  private final Provider<MemoryEstimator> memoryEstimatorProvider;

  private final Provider<CameraPipeResourceTrimmer> cameraPipeResourceTrimmerProvider;

  private final Provider<CameraMetadata> cameraMetadataProvider;

  private FrameGraphResourceTrimmerImpl_Factory(Provider<StreamGraph> streamGraphProvider,
      Provider<FrameCaptureQueue> frameCaptureQueueProvider,
      Provider<MemoryEstimator> memoryEstimatorProvider,
      Provider<CameraPipeResourceTrimmer> cameraPipeResourceTrimmerProvider,
      Provider<CameraMetadata> cameraMetadataProvider) {
    this.streamGraphProvider = streamGraphProvider;
    this.frameCaptureQueueProvider = frameCaptureQueueProvider;
    this.memoryEstimatorProvider = memoryEstimatorProvider;
    this.cameraPipeResourceTrimmerProvider = cameraPipeResourceTrimmerProvider;
    this.cameraMetadataProvider = cameraMetadataProvider;
  }

  // All five providers are read on every call, including the camera-wide trimmer. Whether that
  // trimmer is shared across frame graphs depends on its provider's scope, not on this factory.
  @Override
  public FrameGraphResourceTrimmerImpl get() {
    return newInstance(streamGraphProvider.get(), frameCaptureQueueProvider.get(), memoryEstimatorProvider.get(), cameraPipeResourceTrimmerProvider.get(), cameraMetadataProvider.get());
  }

  // The only way to get the factory, since the constructor is private. Providers are stored here
  // and not read until get.
  public static FrameGraphResourceTrimmerImpl_Factory create(
      Provider<StreamGraph> streamGraphProvider,
      Provider<FrameCaptureQueue> frameCaptureQueueProvider,
      Provider<MemoryEstimator> memoryEstimatorProvider,
      Provider<CameraPipeResourceTrimmer> cameraPipeResourceTrimmerProvider,
      Provider<CameraMetadata> cameraMetadataProvider) {
    return new FrameGraphResourceTrimmerImpl_Factory(streamGraphProvider, frameCaptureQueueProvider, memoryEstimatorProvider, cameraPipeResourceTrimmerProvider, cameraMetadataProvider);
  }

  // Passes ready values straight to the constructor in the same order, with no provider involved.
  public static FrameGraphResourceTrimmerImpl newInstance(StreamGraph streamGraph,
      FrameCaptureQueue frameCaptureQueue, MemoryEstimator memoryEstimator,
      CameraPipeResourceTrimmer cameraPipeResourceTrimmer, CameraMetadata cameraMetadata) {
    return new FrameGraphResourceTrimmerImpl(streamGraph, frameCaptureQueue, memoryEstimator, cameraPipeResourceTrimmer, cameraMetadata);
  }
}
