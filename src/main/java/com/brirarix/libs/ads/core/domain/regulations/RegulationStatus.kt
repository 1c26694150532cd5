package com.brirarix.libs.ads.core.domain.regulations
