/*
 * Starts banner rotation lazily: the service's start runs on each subscription, not on invoke.
 */
package com.brirarix.libs.ads.core.domain.banner

import io.reactivex.Completable

class InitializeBannersRotationService(private val bannerRotationService: BannerRotationService) {
    operator fun invoke(): Completable = Completable.fromAction { bannerRotationService.start() }
}
