package androidx.camera.camera2.pipe.internal;

import androidx.camera.camera2.pipe.MemoryEstimator;
import androidx.camera.camera2.pipe.core.Threads;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.Job;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CameraPipeResourceTrimmer_Factory implements Factory<CameraPipeResourceTrimmer> {
  private final Provider<MemoryEstimator> memoryEstimatorProvider;

  private final Provider<Threads> threadsProvider;

  private final Provider<CameraPipeLifetime> cameraPipeLifetimeProvider;

  private final Provider<Job> cameraPipeJobProvider;

  private CameraPipeResourceTrimmer_Factory(Provider<MemoryEstimator> memoryEstimatorProvider,
      Provider<Threads> threadsProvider, Provider<CameraPipeLifetime> cameraPipeLifetimeProvider,
      Provider<Job> cameraPipeJobProvider) {
    this.memoryEstimatorProvider = memoryEstimatorProvider;
    this.threadsProvider = threadsProvider;
    this.cameraPipeLifetimeProvider = cameraPipeLifetimeProvider;
    this.cameraPipeJobProvider = cameraPipeJobProvider;
  }

  // Every call reads all four providers and returns a new trimmer. This factory never reuses one,
  // so a single shared trimmer has to come from scoping around it.
  @Override
  public CameraPipeResourceTrimmer get() {
    return newInstance(memoryEstimatorProvider.get(), threadsProvider.get(), cameraPipeLifetimeProvider.get(), cameraPipeJobProvider.get());
  }

  public static CameraPipeResourceTrimmer_Factory create(
      Provider<MemoryEstimator> memoryEstimatorProvider, Provider<Threads> threadsProvider,
      Provider<CameraPipeLifetime> cameraPipeLifetimeProvider, Provider<Job> cameraPipeJobProvider) {
    return new CameraPipeResourceTrimmer_Factory(memoryEstimatorProvider, threadsProvider, cameraPipeLifetimeProvider, cameraPipeJobProvider);
  }

  // Parameters go straight to the CameraPipeResourceTrimmer constructor in the same order, with no
  // provider involved.
  public static CameraPipeResourceTrimmer newInstance(MemoryEstimator memoryEstimator,
      Threads threads, CameraPipeLifetime cameraPipeLifetime, Job cameraPipeJob) {
    return new CameraPipeResourceTrimmer(memoryEstimator, threads, cameraPipeLifetime, cameraPipeJob);
  }
}
